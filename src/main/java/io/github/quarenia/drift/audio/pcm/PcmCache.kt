/*
 * Decodes whole-file audio once, resamples it to TARGET_RATE and keeps it as a .pcm file under the
 * app cache directory. clipFor first tries a lock-free read, then takes a per-file lock,
 * re-checks, decodes, resamples, writes through PcmFile and returns the clip read back from disk.
 * The cache directory is named after the package's lastUpdateTime, and sibling directories are
 * deleted when the cache is constructed. Files are named by the SHA-1 of the segment URI.
 */
package io.github.quarenia.drift.audio.pcm

import android.content.Context
import android.os.SystemClock
import android.util.Log
import io.github.quarenia.drift.audio.Segment
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Decoded-PCM cache: whole-file segments are decoded, resampled to [TARGET_RATE] and stored on disk,
 * one directory per app build.
 */
class PcmCache(context: Context) {
    private val appContext = context.applicationContext
    private val dir: File
    /** Per-file locks — concurrent first-touch of the same segment decodes once. */
    private val locks = ConcurrentHashMap<String, Any>()

    init {
        // If the package lookup throws or yields null, the build key falls back to 0, so the
        // directory becomes "pcm/0".
        val updateTime = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)?.lastUpdateTime
        }.getOrDefault(0L)
        val root = File(appContext.cacheDir, "pcm")
        dir = File(root, (updateTime ?: 0L).toString())
        // Directories from other builds are stale; delete them.
        root.listFiles()?.filter { it != dir }?.forEach { it.deleteRecursively() }
    }

    /** Whole-file segments only. */
    fun supports(segment: Segment): Boolean = segment.startMs == 0L && segment.endMs == null

    /**
     * Only checks that the file exists, not that PcmFile can parse it.
     */
    fun isCached(segment: Segment): Boolean = fileFor(segment).isFile

    /**
     * Returns the clip for a whole-file segment, decoding and caching it on first use.
     */
    fun clipFor(segment: Segment): PcmClip {
        require(supports(segment)) { "Clipped segments aren't cached: $segment" }
        val file = fileFor(segment)
        // Lock-free fast path, so already-cached clips never contend on the lock.
        PcmFile.read(file)?.let { return it }
        // The lock is keyed by the hashed file name, so two callers asking for the same URI share
        // one lock object.
        val lock = locks.computeIfAbsent(file.name) { Any() }
        synchronized(lock) {
            // Re-read under the lock, since another thread may have finished writing while this
            // one waited.
            PcmFile.read(file)?.let { return it }
            val t0 = SystemClock.elapsedRealtime()
            val native = PcmDecoder.decode(appContext, segment.uri)
            val t1 = SystemClock.elapsedRealtime()
            // Resample once, at cache time, to TARGET_RATE.
            val samples = Resampler.resampleLoop(native.samples, native.channels, native.sampleRate, TARGET_RATE)
            val t2 = SystemClock.elapsedRealtime()
            PcmFile.write(file, TARGET_RATE, native.channels, samples)
            // Samples are interleaved, so frames = samples / channels; for example, 96,000 stereo
            // samples make 48,000 frames, which is 1,000 ms at 48 kHz.
            val frames = samples.size / native.channels
            Log.i(TAG, "Cached ${segment.uri}: ${native.sampleRate} Hz x${native.channels} -> " +
                "$frames frames @ $TARGET_RATE (${frames * 1000L / TARGET_RATE} ms; container ${native.containerDurationUs?.div(1000)} ms; " +
                "trimmed ${native.trimmedStartFrames}+${native.trimmedEndFrames} frames); " +
                "decode ${t1 - t0} ms, resample ${t2 - t1} ms")
            // Read the on-disk file, not the in-memory array — catches write corruption immediately.
            return PcmFile.read(file) ?: throw IllegalStateException("Cache file unreadable right after writing: $file")
        }
    }

    private fun fileFor(segment: Segment): File = File(dir, key(segment.uri) + ".pcm")

    /**
     * Hex-encodes the 20-byte SHA-1 digest into 40 lowercase characters, giving a fixed-length
     * file name for any URI.
     */
    private fun key(uri: String): String =
        MessageDigest.getInstance("SHA-1").digest(uri.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "DriftPcm"
        /** Every cached clip is at this rate, resampled at cache time — see clipFor. */
        const val TARGET_RATE = 48_000
    }
}
