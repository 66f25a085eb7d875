package io.github.quarenia.drift.data

/** Where a sound comes from; [REC] marks a recording, [SYNTH] one Drift generated. */
enum class SoundType { REC, SYNTH }

/**
 * A sound the mixer can play as one layer: [segmentCount] audio files (or slices) that follow
 * each other, with optional [variants] and a linear [gainTrim] that levels it against the others.
 */
data class Sound(
    val id: String,
    val name: String,
    val description: String,
    val type: SoundType,
    val license: LicenseInfo,
    val segmentCount: Int,
    val variants: List<Variant> = emptyList(),
    val defaultVariantId: String? = null,
    val gainTrim: Float = 1f,
)
