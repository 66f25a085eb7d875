/*
 * Serializable record of one preset layer: a sound id, an optional variant id (null when omitted)
 * and a volume.
 */
package io.github.quarenia.drift.data

import kotlinx.serialization.Serializable

@Serializable
data class PresetLayer(
    val soundId: String,
    val variantId: String? = null,
    val volume: Float,
)
