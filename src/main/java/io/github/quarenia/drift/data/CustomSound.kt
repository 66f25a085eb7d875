/*
 * Holds a user-imported sound as serializable data and maps it onto the app's Sound model. Every
 * import gets the same three frequency variants, with "busy" as the default. The stored trim in dB
 * becomes a linear gain. split turns an imported file's duration into either one whole-file
 * segment or several even slices.
 */
package io.github.quarenia.drift.data

import kotlinx.serialization.Serializable

/**
 * A user-imported sound. Imports get three default frequency variants.
 */
@Serializable
data class CustomSound(
    val id: String,
    val name: String,
    val folder: String,
    val segments: List<CustomSegment>,
    /** Level-match trim, dB. */
    val trimDb: Float = 0f,
) {
    /**
     * The description pluralizes on the segment count, so 1 gives "1 segment" and 3 gives "3
     * segments".
     */
    fun toSound(): Sound = Sound(
        id,
        name,
        "Imported by you · ${segments.size} segment${if (segments.size == 1) "" else "s"}",
        SoundType.REC,
        LicenseInfo(License.USER),
        segments.size,
        FREQUENCY_VARIANTS,
        FREQUENCY_VARIANTS.first().id,
        gainLinear,
    )

    /**
     * Recomputed on every read from trimDb, so a changed trim needs no extra state.
     */
    val gainLinear: Float get() = dbToGain(trimDb)

    companion object {
        /** Prefix marking the ids of user-imported sounds. */
        const val ID_PREFIX = "user:"
        const val TRIM_MIN_DB = -18f
        const val TRIM_MAX_DB = 6f
        const val TRIM_STEP_DB = 1.5f

        private const val SPLIT_MIN_MS = 90_000L
        private const val SPLIT_WINDOW_MS = 45_000L

        val FREQUENCY_VARIANTS: List<Variant> = listOf(
            Variant("busy", "BUSY", VariantKind.FREQUENCY),
            Variant("normal", "NORM", VariantKind.FREQUENCY, 8_000L, 25_000L),
            Variant("rare", "RARE", VariantKind.FREQUENCY, 20_000L, 90_000L),
        )

        /**
         * With [autoSplit] on and a duration of at least [SPLIT_MIN_MS], splits the recording into even
         * segments of roughly [SPLIT_WINDOW_MS] (at least two), the last one open-ended. Otherwise returns a
         * single whole-file segment.
         */
        fun split(fileName: String, durationMs: Long?, autoSplit: Boolean): List<CustomSegment> {
            // An unknown (null) duration also falls back to a single whole-file segment.
            if (!autoSplit || durationMs == null || durationMs < SPLIT_MIN_MS) {
                return listOf(CustomSegment(fileName))
            }
            // For example, 100,000 ms / 45,000 gives 2 parts of 50,000 ms, while 200,000 ms gives
            // 4 parts of 50,000 ms.
            val parts = (durationMs / SPLIT_WINDOW_MS).toInt().coerceAtLeast(2)
            // The integer-division remainder is not lost, because the last segment has a null end
            // and runs to the end of the file.
            val partMs = durationMs / parts
            return (0 until parts).map { index ->
                CustomSegment(
                    fileName,
                    index * partMs,
                    if (index == parts - 1) null else (index + 1) * partMs,
                )
            }
        }
    }
}
