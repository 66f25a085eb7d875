package io.github.quarenia.drift.data

/** What a variant changes; a [FREQUENCY] variant sets the silence between segments. */
enum class VariantKind { FREQUENCY }

/** One selectable way to play a sound: for a frequency variant, a gap of [minGapMs]..[maxGapMs]. */
data class Variant(
    val id: String,
    val label: String,
    val kind: VariantKind,
    val minGapMs: Long = 0L,
    val maxGapMs: Long = 0L,
)
