package io.github.quarenia.drift.audio

import io.github.quarenia.drift.data.Variant

/**
 * A sound as playback sees it: its [segments] on disk or in res/raw, and the settings that change
 * while it plays ([volume], [gainTrim], [variantId]).
 */
class FileSoundSource(
    val id: String,
    val segments: List<Segment>,
    var gainTrim: Float,
    val variants: List<Variant>,
    var variantId: String?,
    var volume: Float = 1f,
)
