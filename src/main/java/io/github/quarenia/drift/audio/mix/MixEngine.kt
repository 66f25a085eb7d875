/*
 * Public calls never touch the mixer directly: each wraps its work in a closure that the mix loop
 * runs in arrival order before rendering the next block, so a later call sees the effects of an
 * earlier one. The loop builds the output track lazily and starts it only while playback is wanted
 * and a layer exists; otherwise it blocks on the queue. Each added layer gets a Segments object
 * that the mixer reads while decoder tasks fill its slots. Companion helpers hold the debug toggle
 * and derive a layer's gap from its selected variant.
 */
package io.github.quarenia.drift.audio.mix

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.PowerManager
import android.os.Process
import android.util.Log
import androidx.core.content.edit
import io.github.quarenia.drift.audio.FileSoundSource
import io.github.quarenia.drift.audio.pcm.PcmCache
import io.github.quarenia.drift.audio.pcm.PcmClip
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.data.VariantKind
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Mixes several ambient layers into a single [AudioTrack] in real time.
 *
 * What runs where:
 *  - A dedicated thread owns the [Mixer] and the [AudioTrack], renders PCM blocks, and writes them
 *    out in blocking writes. Layer add/remove, gain changes and play/pause arrive there as
 *    closures through [commands], so the mixer is only touched from that thread.
 *  - Segments are decoded on two single-threaded pools: one randomly chosen segment on the first
 *    pool, the rest on the second, lower-priority one.
 *  - A [PowerManager.WakeLock] is held only while the output track is actually running.
 */
class MixEngine(
  context: Context,
  private val audioSessionId: Int,
  private val onDecodeFailed: (soundId: String) -> Unit = {},
) {

  private val appContext = context.applicationContext
  private val cache = PcmCache(appContext)
  // Clips come from the cache at this rate, and buildTrack gives the output track the same one.
  private val mixer = Mixer(PcmCache.TARGET_RATE)

  private val commands = LinkedBlockingQueue<() -> Unit>()

  // Volatile because setMasterGain writes it on the caller's thread while ensureTrack reads it on
  // the mix thread.
  @Volatile private var masterGain = 1f

  // track and trackRunning are read and written only on the mix thread; trackRunning means play()
  // was called and no pause, stop or flush has happened since.
  private var track: AudioTrack? = null
  private var trackRunning = false

  // Both flags are set only inside posted closures, so they too stay on the mix thread.
  private var playing = false
  private var flushPending = false

  /** In-flight decodes, so a removed layer can cancel its background work. Mixer-thread only. */
  private val decodes = HashMap<String, Segments>()

  private val firstDecoder = decoderThread("DriftPcmFirst", Thread.NORM_PRIORITY)
  private val restDecoder = decoderThread("DriftPcmRest", Thread.MIN_PRIORITY)

  // Not reference counted, so a single release() drops the lock however many times playback
  // resumed and re-acquired it.
  private val wakeLock: PowerManager.WakeLock =
    (appContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Drift:mix")
      .apply { setReferenceCounted(false) }

  // Set on the caller's thread and read by the loop, writeFully and decoder tasks.
  @Volatile private var released = false

  init {
    // Commands posted before this thread first runs simply wait in the queue.
    Thread(::loop, "DriftMix").start()
  }

  /**
   * Whether [source] can be mixed: user sounds can't, and every segment must be supported by the
   * PCM cache.
   */
  fun supports(source: FileSoundSource): Boolean =
    !source.id.startsWith(CustomSound.ID_PREFIX) && source.segments.all { cache.supports(it) }

  /** Adds [source] at [volume]. Safe to call repeatedly — an existing layer with the id is replaced. */
  fun addLayer(source: FileSoundSource, volume: Float) {
    val id = source.id
    val segments = Segments(source)
    val gainTrim = source.gainTrim
    val gap = gapOf(source)
    post {
      // Replacing by id: drop (and cancel the decodes of) any previous layer first.
      decodes.remove(id)?.cancelled = true
      decodes[id] = segments
      mixer.addLayer(id, segments, volume, gainTrim, gap)
    }
    // Decoding starts right away on the caller's thread, possibly before the closure above has
    // registered the layer; clips that land early wait in their slots until the mixer reads them.
    segments.startDecoding()
  }

  /** Removes the layer [id] over [fadeOutMs] and cancels its pending decodes. */
  fun removeLayer(id: String, fadeOutMs: Long) =
    post {
      // The flag only stops tasks that have not started yet; a decode already running still stores
      // its clip.
      decodes.remove(id)?.cancelled = true
      mixer.removeLayer(id, fadeOutMs)
    }

  fun setGain(id: String, volume: Float, gainTrim: Float) = post { mixer.setGain(id, volume, gainTrim) }

  fun setGap(source: FileSoundSource) {
    val gap = gapOf(source)
    // The gap is computed on the caller's thread, and only the result crosses to the mix thread.
    post { mixer.setGap(source.id, gap) }
  }

  /** Toggles the mixer's EQ. */
  fun setEqEnabled(on: Boolean) = post { mixer.setEqEnabled(on) }

  // The loop reads this on its next pass; posting also wakes a loop blocked in take().
  fun setPlaying(play: Boolean) = post { playing = play }

  /** Applies [gain] to the whole mix through the output track's volume. */
  fun setMasterGain(gain: Float) {
    // masterGain is written before posting, so a track built later by ensureTrack also gets the
    // new value.
    if (gain == masterGain) return
    masterGain = gain
    // With no track yet this does nothing; ensureTrack applies masterGain when it builds one.
    post { track?.setVolume(gain) }
  }

  /** Stops everything immediately, cancelling in-flight decodes. */
  fun stopNow() =
    post {
      decodes.values.forEach { it.cancelled = true }
      decodes.clear()
      mixer.clear()
      // The loop then pauses and flushes the track, discarding up to about BUFFER_MS of
      // already-written audio.
      flushPending = true
    }

  fun release() {
    // Order matters: the flag stops the loop and any pending write, shutdownNow interrupts running
    // decodes, and the empty closure wakes a loop blocked in take().
    released = true
    firstDecoder.shutdownNow()
    restDecoder.shutdownNow()
    commands.add {} // wake the loop so it can exit
  }

  private fun post(command: () -> Unit) {
    // The queue is unbounded, so callers never block here.
    commands.add(command)
  }

  private fun loop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
    // Interleaved stereo: 4800 frames × 2 channels = 9600 shorts, i.e. 100 ms at 48000 Hz.
    val block = ShortArray(BLOCK_FRAMES * 2)
    try {
      while (!released) {
        // Every pending command runs before the next block, so layer and gain changes take effect
        // within one block.
        var command = commands.poll()
        while (command != null) {
          command.invoke()
          command = commands.poll()
        }
        // Checked after draining, so a stopNow followed by addLayer in the same batch still
        // discards the old audio.
        if (flushPending) {
          flushPending = false
          track?.apply {
            pause()
            flush()
          }
          trackRunning = false
        }

        if (!playing || !mixer.hasLayers) {
          idle()
          // Only one command runs here; any that follow are drained at the top of the next pass.
          commands.take().invoke() // block until something happens
          continue
        }

        // Playing and actually mixing: make sure the track is running, then render one block.
        val t = ensureTrack() ?: return // no track could be built
        if (!trackRunning) {
          // The lock is taken only when the track starts running, and idle() drops it.
          wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS)
          t.play()
          trackRunning = true
        }
        mixer.render(block, BLOCK_FRAMES)
        // A negative result from write() lands here.
        if (!writeFully(t, block)) {
          // AudioTrack rejected the write: drop it so the next block builds a new one.
          Log.w(TAG, "AudioTrack write failed; recreating it")
          t.release()
          track = null
          trackRunning = false
        }
      }
    } catch (_: InterruptedException) {
      // Interrupted: clean up and exit.
    } finally {
      // Runs on every exit, including interruption and a failed track build.
      track?.release()
      track = null
      if (wakeLock.isHeld) wakeLock.release()
    }
  }

  /** Pauses (or stops, with no layers left) the output track and drops the wake lock. */
  private fun idle() {
    if (trackRunning) {
      // pause() keeps buffered audio for resuming while layers remain; stop() in streaming mode
      // lets the already-written data play out.
      track?.apply { if (mixer.hasLayers) pause() else stop() }
      trackRunning = false
    }
    if (wakeLock.isHeld) wakeLock.release()
  }

  private fun writeFully(t: AudioTrack, data: ShortArray): Boolean {
    var offset = 0
    // A blocking write can accept fewer shorts than asked, so the loop continues from the new
    // offset; release() breaks it early and the call still returns true.
    while (offset < data.size && !released) {
      val written = t.write(data, offset, data.size - offset)
      if (written < 0) return false
      offset += written
    }
    return true
  }

  private fun ensureTrack(): AudioTrack? {
    // A cached track is reused; a build failure is logged and yields null.
    track?.let { return it }
    return runCatching { buildTrack() }
      .onFailure { Log.e(TAG, "Could not create AudioTrack", it) }
      .getOrNull()
      ?.also {
        it.setVolume(masterGain)
        track = it
      }
  }

  private fun buildTrack(): AudioTrack {
    val minBytes =
      AudioTrack.getMinBufferSize(
        mixer.sampleRate,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
    // Two channels of 16-bit samples: 4 bytes per frame.
    val bytesPerFrame = 2 * Short.SIZE_BYTES
    // Example: 48000 × 4 × 500 / 1000 = 96000 bytes, used unless the platform minimum is larger.
    val bufferBytes =
      maxOf(
        minBytes,
        mixer.sampleRate * bytesPerFrame * BUFFER_MS / 1000,
      )
    return AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(mixer.sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .build()
      )
      .setBufferSizeInBytes(bufferBytes)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_POWER_SAVING)
      .setSessionId(audioSessionId)
      .build()
  }

  // One thread per pool, so tasks on each pool run one after another.
  private fun decoderThread(name: String, priority: Int) =
    Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { this.priority = priority } }

  /** Exposed as a segment source while its clips are still decoding; slots fill in as they land. */
  private inner class Segments(private val source: FileSoundSource) : SegmentSet {

    /**
     * A slot stays null until its decode succeeds; count is fixed at the number of segments.
     */
    private val clips = AtomicReferenceArray<PcmClip?>(source.segments.size)
    private val finished = AtomicInteger()
    private val failedCount = AtomicInteger()

    /**
     * Written on the mix thread and read by decoder tasks.
     */
    @Volatile var cancelled = false

    override val count get() = clips.length()

    override fun clip(index: Int) = clips[index]

    /** Decodes segments in random order: one on [firstDecoder], the rest on [restDecoder]. */
    fun startDecoding() {
      // The first shuffled index runs alone on firstDecoder and never queues behind the others.
      // With no segments, nothing is submitted and onDecodeFailed never fires.
      val order = source.segments.indices.toList().shuffled()
      order.firstOrNull()?.let { submit(firstDecoder, it) }
      order.drop(1).forEach { submit(restDecoder, it) }
    }

    private fun submit(executor: ExecutorService, index: Int) {
      // Submission failures (e.g. a pool shut down by release()) are ignored.
      runCatching {
        executor.execute {
          // Skipped tasks return before counting as finished, so a cancelled or released layer
          // never reports failure.
          if (cancelled || released) return@execute
          runCatching { cache.clipFor(source.segments[index]) }
            .onSuccess { clips[index] = it }
            .onFailure {
              Log.e(TAG, "Decode failed: ${source.id} #$index", it)
              failedCount.incrementAndGet()
            }
          // Only the task whose increment reaches count checks this. Example: with 3 segments that
          // all fail, the third task sees finished 3 and failed 3 and reports; if any succeeded,
          // failed stays below 3.
          if (finished.incrementAndGet() == count && failedCount.get() == count && !cancelled) {
            onDecodeFailed(source.id)
          }
        }
      }
    }
  }

  companion object {

    private const val TAG = "DriftMix"

    /** Debug preference holding the mix engine toggle. */
    private const val PREFS = "drift_debug"
    private const val KEY_ENABLED = "mix_engine"

    /** Frames rendered per mixer block. */
    const val BLOCK_FRAMES = 4800

    /** Debuggable builds read the toggle (default on); release builds always use the mix engine. */
    fun isEnabled(context: Context): Boolean {
      // Tests the debuggable bit of the application flags.
      val debuggable =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
      return if (debuggable) {
        // With nothing stored, the engine counts as enabled.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)
      } else {
        true
      }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit {
          // The androidx edit helper applies the change asynchronously by default.
          putBoolean(KEY_ENABLED, enabled)
        }
    }

    /** About 500 ms of device output buffer. */
    const val BUFFER_MS = 500

    /**
     * Mix-thread wake lock timeout, renewed each time playback resumes: a held lock lasts at most
     * a day.
     */
    private const val WAKE_LOCK_TIMEOUT_MS = 24L * 60 * 60 * 1000

    /**
     * A [source]'s gap for the [Mixer]. Only the selected frequency variant has one, so anything
     * else yields null.
     */
    fun gapOf(source: FileSoundSource): Mixer.GapMs? =
      source.variants
        .firstOrNull { it.id == source.variantId && it.kind == VariantKind.FREQUENCY }
        ?.let { Mixer.GapMs(it.minGapMs, it.maxGapMs) }
  }
}
