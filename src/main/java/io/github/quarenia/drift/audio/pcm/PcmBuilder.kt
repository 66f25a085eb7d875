package io.github.quarenia.drift.audio.pcm

import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max

/** Growable 16-bit PCM accumulator. */
internal class PcmBuilder(var channels: Int, initialCapacity: Int) {
  var sampleRate = 0
  /**
   * The 4096-sample floor keeps a zero or tiny estimate from growing through many small copies.
   */
  private var data = ShortArray(max(initialCapacity, 4096))
  var size = 0
    private set

  /** Decoders can re-emit output format mid-stream; drop previously decoded data. */
  fun reset(newChannels: Int) {
    channels = newChannels
    // The array is kept and later samples overwrite it; the old contents are not cleared.
    size = 0
  }

  private fun ensure(extra: Int) {
    if (size + extra > data.size) {
      // Doubling keeps repeated appends cheap; max() covers a single add larger than the doubled
      // capacity.
      data = data.copyOf(max(data.size * 2, size + extra))
    }
  }

  /** Drains [src] into the accumulator. */
  fun addShorts(src: ShortBuffer) {
    val n = src.remaining()
    ensure(n)
    src.get(data, size, n)
    size += n
  }

  /** Drains float [src] (samples nominally in -1..1) into the accumulator as 16-bit. */
  fun addFloats(src: FloatBuffer) {
    val n = src.remaining()
    ensure(n)
    for (i in 0 until n) {
      // Scales then clamps out-of-range input: 1.2f gives 39_320, stored as 32_767; -1f gives
      // -32_767.
      data[size++] = (src.get() * 32767f).toInt().coerceIn(-32768, 32767).toShort()
    }
  }

  /** Copies frames in [fromFrame, toFrame). */
  fun toArray(fromFrame: Int, toFrame: Int): ShortArray =
      data.copyOfRange(fromFrame * channels, toFrame * channels)
}
