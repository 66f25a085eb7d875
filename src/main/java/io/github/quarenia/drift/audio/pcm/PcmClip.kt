package io.github.quarenia.drift.audio.pcm

import java.nio.ShortBuffer

/** Decoded clip, 16-bit PCM interleaved, at [sampleRate]. */
class PcmClip(val sampleRate: Int, val channels: Int, val samples: ShortBuffer) {
  /**
   * capacity() rather than remaining(), so reading from the buffer does not change the frame
   * count.
   */
  val frames: Int get() = samples.capacity() / channels
  /**
   * Truncates, for example 47_999 frames at 48 kHz gives 999 ms.
   */
  val durationMs: Long get() = frames * 1000L / sampleRate
}
