package io.github.quarenia.drift.data

import kotlinx.serialization.Serializable

/**
 * One segment of a user-built custom loop: a sound [file] name, optionally trimmed by [startMs] and [endMs]
 * in milliseconds.
 */
@Serializable
data class CustomSegment(
    val file: String,
    val startMs: Long = 0L,
    val endMs: Long? = null,
)
