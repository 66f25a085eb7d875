package io.github.quarenia.drift.data

import kotlinx.serialization.Serializable

/** A named preset made up of sound layers. */
@Serializable
data class Preset(
    val name: String,
    val blurb: String = "",
    val layers: List<PresetLayer>,
)
