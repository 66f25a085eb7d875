package io.github.quarenia.drift.audio.mix

import io.github.quarenia.drift.audio.pcm.PcmClip

/**
 * Everything the mixer needs from a piece of content, decoupled from where it lives.
 * A sound is one *or more* segments: a continuous layer may be a set of one.
 */
interface SegmentSet {
    /** Number of distinct segments. */
    val count: Int
    /** Segment [index] as PCM, or null if it isn't available. */
    fun clip(index: Int): PcmClip?
}
