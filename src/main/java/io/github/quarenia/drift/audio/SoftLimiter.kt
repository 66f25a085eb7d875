/*
 * Shapes each output sample so that loud peaks bend smoothly toward a fixed ceiling instead of
 * clipping.
 */
package io.github.quarenia.drift.audio

import kotlin.math.abs
import kotlin.math.tanh

/**
 * Output safety clamp: identity below [THRESHOLD], smooth `tanh` knee
 * above it, and a *hard ceiling* at `THRESHOLD + KNEE`. Unity-gain
 * passthrough until the signal actually approaches full scale.
 */
internal object SoftLimiter {
    fun limit(x: Float): Float {
        val a = abs(x)
        if (a <= THRESHOLD) return x
        val sign = if (x < 0f) -1f else 1f
        // The magnitude is shaped and the sign is put back afterwards; for example, x = -32000
        // gives -(27000 + 5000 * tanh(1)), which is about -30808.
        return sign * (THRESHOLD + KNEE * tanh((a - THRESHOLD) / KNEE))
    }

    const val THRESHOLD = 27_000f
    const val KNEE = 5_000f
}
