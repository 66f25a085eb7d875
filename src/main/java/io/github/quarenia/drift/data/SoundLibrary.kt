package io.github.quarenia.drift.data

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Streams [input] into [output], giving up (returning null) as soon as the
 * total read exceeds [limit] bytes; the chunk that crosses the limit is not
 * written. Returns the byte count on success.
 */
@Throws(IOException::class)
internal fun copyCapped(input: InputStream, output: OutputStream, limit: Long): Long? {
    // Peak memory stays at one 8 KiB buffer whatever the stream size.
    val buf = ByteArray(8192)
    var total = 0L
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        total += n
        // Checked before writing, so output never holds more than limit bytes; exactly limit bytes
        // still succeeds.
        if (total > limit) return null
        output.write(buf, 0, n)
    }
    return total
}
