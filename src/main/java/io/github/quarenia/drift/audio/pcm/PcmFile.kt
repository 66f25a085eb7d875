package io.github.quarenia.drift.audio.pcm

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * A decoded PCM clip held in a memory-mapped file.
 *
 * [write] writes a fixed little-endian header (magic, version, sample rate, channel count) followed by raw
 * 16-bit signed PCM to a temp file, then moves it into place, deleting the temp file if the move fails. [read]
 * maps the data read-only and returns a [PcmClip] viewing it directly — no extra copy in our heap.
 */
object PcmFile {
    private const val MAGIC = 0x4D435044 // "DPCM" as little-endian bytes
    const val VERSION = 1
    private const val HEADER_BYTES = 16

    fun write(file: File, sampleRate: Int, channels: Int, samples: ShortArray) {
        require(channels > 0 && samples.size % channels == 0) { "Bad channel layout" }
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        // Build the whole file in memory, then write it — simpler than slicing the body off a shared buffer.
        val buf = ByteBuffer.allocate(HEADER_BYTES + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(MAGIC).putInt(VERSION).putInt(sampleRate).putInt(channels)
        // The short view starts at the current position, byte 16, and inherits little-endian
        // order, so samples land right after the header.
        buf.asShortBuffer().put(samples)
        FileOutputStream(tmp).use { it.write(buf.array()) }
        if (!tmp.renameTo(file)) {
            // The temp file is removed so a failed move leaves no stray partial file beside the
            // target.
            tmp.delete()
            throw IllegalStateException("Could not move ${tmp.name} into place")
        }
    }

    /** Opens [file] as a clip, or null if it's missing, truncated, or not a PCM file of this version. */
    fun read(file: File): PcmClip? {
        if (!file.isFile || file.length() < HEADER_BYTES) return null
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val map = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
                    .order(ByteOrder.LITTLE_ENDIAN)
                // Both fields are read little-endian at fixed offsets, so a file written by an
                // older or foreign writer is rejected here rather than misread.
                if (map.getInt(0) != MAGIC || map.getInt(4) != VERSION) return null
                val sampleRate = map.getInt(8)
                val channels = map.getInt(12)
                val sampleBytes = raf.length() - HEADER_BYTES
                // The body must hold whole frames of 2-byte samples. For example, stereo needs a
                // byte count that is a multiple of 4.
                if (sampleRate <= 0 || channels <= 0 || sampleBytes % (2L * channels) != 0L) return null
                map.position(HEADER_BYTES)
                // slice() makes the first sample index 0 but resets the byte order, so it is set
                // again before viewing the data as shorts.
                PcmClip(sampleRate, channels, map.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer())
            }
        }.getOrNull()
    }
}
