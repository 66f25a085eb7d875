package io.github.quarenia.drift.audio.pcm

/**
 * Decoded audio, pre-resampling. [samples] is interleaved 16-bit PCM (float output is converted)
 * at the stream's native rate, with encoder delay and padding trimmed; [trimmedStartFrames] and
 * [trimmedEndFrames] record how many frames were cut from each end.
 */
class DecodedPcm(
    val sampleRate: Int,
    val channels: Int,
    val samples: ShortArray,
    val trimmedStartFrames: Int,
    val trimmedEndFrames: Int,
    val containerDurationUs: Long?,
)
