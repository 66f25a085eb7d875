package io.github.quarenia.drift.audio.pcm

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Resamples an interleaved 16-bit loop to a new sample rate with a band-limited polyphase filter.
 *
 * The source samples are treated as a loop: filter taps that run past either end wrap around to the other,
 * so the resampled loop stays seamless. The filter also suppresses aliasing when downsampling and imaging
 * when upsampling.
 *
 * The fixed rate ratio factors into a small rational L/M, so the filter is a table of L small FIR filters
 * and each output sample costs one short dot product — no sin/cos in the hot path, table built once per call.
 */
object Resampler {
    /** Filter half-length in input samples: HALF_TAPS taps sit on either side of each output instant. */
    private const val HALF_TAPS = 32
    /** Passband edge as a fraction of the narrower Nyquist; leaves a little margin before the stopband. */
    private const val CUTOFF = 0.95

    /** Resamples the interleaved [channels] stream from [fromRate] to [toRate] Hz. */
    fun resampleLoop(input: ShortArray, channels: Int, fromRate: Int, toRate: Int): ShortArray {
        require(channels > 0 && input.size % channels == 0) { "Bad channel layout" }
        require(fromRate > 0 && toRate > 0) { "Bad rates $fromRate -> $toRate" }
        // This returns the same array, not a copy.
        if (fromRate == toRate || input.isEmpty()) return input
        // Reduce the ratio to lowest terms: L = up / M = down output positions per input sample.
        val divisor = gcd(fromRate, toRate)
        // For 44100 to 48000 Hz, gcd is 300, so up = 160 and down = 147.
        val up = toRate / divisor
        val down = fromRate / divisor
        val inFrames = input.size / channels
        // Rounded, so 441 input frames at 44100 Hz become 480 output frames at 48000 Hz.
        val outFrames = (inFrames.toLong() * toRate / fromRate.toDouble()).roundToInt()
        // Downsampling must filter down to the narrower output Nyquist; upsampling keeps unity gain and
        // filters out imaging products near the input Nyquist instead.
        val cutoff = CUTOFF * minOf(1.0, toRate.toDouble() / fromRate)
        val table = filterTable(up, cutoff)
        val output = ShortArray(outFrames * channels)
        for (n in 0 until outFrames) {
            // Output instant in multiples of 1/up input samples: u = down * n = up * fi + offset.
            val u = n.toLong() * down
            val fi = (u / up).toInt()
            val offset = (u % up).toInt()
            for (ch in 0 until channels) {
                var acc = 0.0
                for (k in 0 until 2 * HALF_TAPS) {
                    // Wrap around the loop ends so the resampled loop stays seamless.
                    val src = Math.floorMod(fi - HALF_TAPS + 1 + k, inFrames)
                    acc += input[src * channels + ch] * table[offset * 2 * HALF_TAPS + k]
                }
                // Filter overshoot can exceed 16-bit range, so the result is clamped rather than
                // left to wrap.
                output[n * channels + ch] = acc.roundToInt().coerceIn(-32768, 32767).toShort()
            }
        }
        return output
    }

    /** One windowed-sinc FIR per phase, flattened [up][2*HALF_TAPS]; each row normalised to exact DC gain. */
    private fun filterTable(up: Int, cutoff: Double): DoubleArray {
        val taps = 2 * HALF_TAPS
        val table = DoubleArray(up * taps)
        for (offset in 0 until up) {
            val phase = offset.toDouble() / up // fractional position of the output instant between input frames
            var sum = 0.0
            for (k in 0 until taps) {
                // At k = 63 with phase 0, t = 32 makes the window argument 1.0. That tap is zero.
                val t = k - HALF_TAPS + 1 - phase // sample time relative to the output instant
                val coeff = cutoff * sinc(t * cutoff) * blackman(t / HALF_TAPS)
                table[offset * taps + k] = coeff
                sum += coeff
            }
            // Normalise each phase to unity DC gain so the signal level doesn't ripple between phases.
            for (k in 0 until taps) table[offset * taps + k] /= sum
        }
        return table
    }

    private fun sinc(x: Double): Double = if (x == 0.0) 1.0 else sin(PI * x) / (PI * x)

    // Blackman window over t in (-1, 1); zero outside.
    private fun blackman(t: Double): Double =
        if (t <= -1.0 || t >= 1.0) 0.0 else 0.42 - 0.5 * cos(PI * (t + 1.0)) + 0.08 * cos(2.0 * PI * (t + 1.0))

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
