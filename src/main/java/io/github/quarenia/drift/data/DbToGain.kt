package io.github.quarenia.drift.data

import kotlin.math.pow

/** dB to linear gain. */
fun dbToGain(db: Float): Float = 10f.pow(db / 20f)
