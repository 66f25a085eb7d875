package io.github.quarenia.drift.audio.pcm

/**
 * Decides how many frames to trim from the start and end of a decoded stream for the encoder
 * delay and padding.
 *
 * When the decoded stream is already shorter than the container by at least half of
 * delay + padding, the decoder is taken to have trimmed it itself and nothing is cut. Otherwise
 * the delay and padding are clamped to the decoded length.
 */
internal fun gaplessTrim(
    decodedFrames: Int,
    containerFrames: Long?,
    encoderDelay: Int,
    encoderPadding: Int,
): Pair<Int, Int> {
  if (containerFrames != null && encoderDelay + encoderPadding > 0) {
    // Container 100_000 frames, decoded 98_000, delay + padding 2_112: 4_000 >= 2_112, so nothing
    // is cut.
    if ((containerFrames - decodedFrames) * 2 >= encoderDelay + encoderPadding) return 0 to 0
  }
  // Clamping keeps delay + padding within decodedFrames, even for short or empty output.
  val delay = encoderDelay.coerceIn(0, decodedFrames)
  val padding = encoderPadding.coerceIn(0, decodedFrames - delay)
  return delay to padding
}
