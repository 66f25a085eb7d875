/*
 * Opens a source with MediaExtractor, picks its first audio track and runs a synchronous
 * MediaCodec loop that feeds compressed samples in and collects decoded output into a PcmBuilder.
 * The collected frames are then cut by gaplessTrim and returned as DecodedPcm. The codec and the
 * extractor are released in nested finally blocks, so both are freed even when a step throws.
 */
package io.github.quarenia.drift.audio.pcm

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder

/**
 * Decodes audio sources into interleaved 16-bit PCM via the platform [MediaCodec]; blocks until
 * the whole stream is decoded.
 *
 * `rawresource` URIs carry a raw resource id as their last path segment and are opened through
 * the resource's file descriptor; all other URIs go to [MediaExtractor] directly.
 */
object PcmDecoder {

  /**
   * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding input and
   * draining output instead of stalling on one side.
   */
  private const val TIMEOUT_US = 10_000L
  private const val KEY_ENCODER_DELAY = "encoder-delay"
  private const val KEY_ENCODER_PADDING = "encoder-padding"
  // Scheme for bundled raw resources, resource id in the last path segment
  private const val RAW_RESOURCE_SCHEME = "rawresource"

  /**
   * Decodes the first audio track of [uri] and trims the encoder delay and padding (see
   * [gaplessTrim]).
   */
  fun decode(context: Context, uri: String): DecodedPcm {
    val extractor = MediaExtractor()
    try {
      setSource(extractor, context, uri)
      val track =
          (0 until extractor.trackCount).firstOrNull {
            // The `== true` comparison treats a track without a MIME as non-audio.
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") ==
                true
          } ?: error("No audio track in $uri")
      extractor.selectTrack(track)
      val inFormat = extractor.getTrackFormat(track)
      // The chosen track was picked for having a MIME string, so this cannot be null.
      val mime = inFormat.getString(MediaFormat.KEY_MIME)!!
      val encoderDelay = inFormat.intOrNull(KEY_ENCODER_DELAY) ?: 0
      val encoderPadding = inFormat.intOrNull(KEY_ENCODER_PADDING) ?: 0
      // A null duration disables gaplessTrim's already-trimmed check and leaves buffer sizing with
      // only one second of headroom.
      val durationUs = if (inFormat.containsKey(MediaFormat.KEY_DURATION)) inFormat.getLong(MediaFormat.KEY_DURATION) else null

      val codec = MediaCodec.createDecoderByType(mime)
      try {
        // No surface, no crypto, and flag 0 configures a decoder rather than an encoder.
        codec.configure(inFormat, null, null, 0)
        codec.start()
        val decoded = decodeAll(extractor, codec, inFormat, durationUs)
        // The builder's size counts samples across all channels, so 88,200 stereo samples give
        // 44,100 frames.
        val totalFrames = decoded.size / decoded.channels
        // The container frame count uses the decoder's output rate, so 1,000,000 µs at 44,100 Hz
        // gives 44,100 frames.
        val (delay, padding) = gaplessTrim(
            totalFrames,
            containerFrames = durationUs?.let { it * decoded.sampleRate / 1_000_000L },
            encoderDelay,
            encoderPadding,
        )
        // For example, 44,100 frames with a delay of 1,024 and padding of 500 keep frames 1,024 to
        // 43,600, which is 42,576 frames.
        val samples = decoded.toArray(delay, totalFrames - padding)
        return DecodedPcm(decoded.sampleRate, decoded.channels, samples, delay, padding, durationUs)
      } finally {
        // stop() throws if the codec never reached the running state, and catching that lets
        // release() still run.
        runCatching { codec.stop() }
        codec.release()
      }
    } finally {
      extractor.release()
    }
  }

  private fun setSource(extractor: MediaExtractor, context: Context, uri: String) {
    val parsed = Uri.parse(uri)
    if (parsed.scheme == RAW_RESOURCE_SCHEME) {
      val resId = parsed.lastPathSegment?.toIntOrNull()
          ?: error("Unsupported raw resource URI: $uri")
      // Raw resources sit inside a larger file, so the offset and length are needed; `use` closes
      // the descriptor after the extractor is set.
      context.resources.openRawResourceFd(resId).use { fd ->
        extractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
      }
    } else {
      extractor.setDataSource(context, parsed, null)
    }
  }

  /** Drains the codec into a growable buffer sized from the container duration when known. */
  private fun decodeAll(
      extractor: MediaExtractor,
      codec: MediaCodec,
      inFormat: MediaFormat,
      durationUs: Long?,
  ): PcmBuilder {
    var sampleRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    // For example, 2 s at 44,100 Hz in stereo estimates 176,400 samples.
    val estimatedSamples =
        if (durationUs != null) (durationUs * sampleRate / 1_000_000L * channels).toInt() else 0
    // One extra second of samples is added, 88,200 for 44.1 kHz stereo, so a small overrun of the
    // estimate does not force a regrowth.
    val builder = PcmBuilder(channels, estimatedSamples + sampleRate * channels)
    val info = MediaCodec.BufferInfo()
    var inputDone = false
    var floatOutput = false
    while (true) {
      if (!inputDone) {
        val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
        if (inIndex >= 0) {
          val inputBuffer = codec.getInputBuffer(inIndex)!!
          val size = extractor.readSampleData(inputBuffer, 0)
          // A negative size means the extractor has no samples left, and end of stream is queued
          // once.
          if (size < 0) {
            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          } else {
            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
            extractor.advance()
          }
        }
      }
      when (val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          val out = codec.outputFormat
          sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          floatOutput = out.intOrNull(MediaFormat.KEY_PCM_ENCODING) ==
              android.media.AudioFormat.ENCODING_PCM_FLOAT
          // A new output format makes the samples collected so far unusable, so they are dropped.
          builder.reset(channels)
        }
        MediaCodec.INFO_TRY_AGAIN_LATER, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
          // no buffer ready / deprecated event on API 21+
        }
        else -> {
          val buffer = codec.getOutputBuffer(outIndex)!!
          // The view buffers take their byte order when created, so order() must be set before
          // asShortBuffer or asFloatBuffer.
          buffer.position(info.offset).limit(info.offset + info.size)
          buffer.order(ByteOrder.nativeOrder())
          if (floatOutput) builder.addFloats(buffer.asFloatBuffer()) else {
            builder.addShorts(buffer.asShortBuffer())
          }
          codec.releaseOutputBuffer(outIndex, false)
          // The end-of-stream buffer can carry data, and those samples were added above before
          // returning.
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            builder.sampleRate = sampleRate
            return builder
          }
        }
      }
    }
  }

  /**
   * getInteger throws when a key holds another type, and that case also yields null.
   */
  private fun MediaFormat.intOrNull(key: String): Int? =
      if (containsKey(key)) runCatching { getInteger(key) }.getOrNull() else null
}
