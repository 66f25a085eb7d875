package io.github.quarenia.drift.audio

/**
 * One contiguous slice of one audio file. [endMs] null = play to the natural end of the data.
 */
data class Segment(val uri: String, val startMs: Long = 0L, val endMs: Long? = null)
