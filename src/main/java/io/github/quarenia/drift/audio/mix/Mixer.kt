/*
 * Mixes named layers into interleaved stereo 16-bit PCM one block at a time. Each Layer holds at
 * most a current Voice and an old Voice that is fading out. It renders in chunks that end at the
 * next clip end, envelope end, trigger point or leave end, and afterChunk updates its state
 * between chunks. Removed layers move from layers to leaving and keep rendering until they set
 * done. Mixer.render clears the shared buffers, sums active layers and then leaving ones,
 * optionally applies a low shelf then a high shelf, and limits each sample.
 */
package io.github.quarenia.drift.audio.mix

import io.github.quarenia.drift.audio.Biquad
import io.github.quarenia.drift.audio.SoftLimiter
import io.github.quarenia.drift.audio.pcm.PcmClip
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The software mixer: a set of layers summed into one stereo output, optionally routed through
 * the master EQ, then soft-limited to 16-bit PCM.
 *
 * Each layer has its own gain (its volume × trim). A layer with a [GapMs] plays its segments
 * one after another with a silence drawn at random from that window after each segment; a layer
 * without one loops, crossfading to a different segment when it has several.
 * Transitions are equal-power crossfades.
 */
class Mixer(val sampleRate: Int = 48_000, private val random: Random = Random) {

    /** Random silence window between a layer's segments, in milliseconds. */
    data class GapMs(val minMs: Long, val maxMs: Long)

    /**
     * Per-layer state machine: cur is the voice being faded in or held, and old is a voice fading
     * to zero. Both null means the layer is between segments, either serving gapLeft or about to
     * call startNext.
     */
    private inner class Layer(val segments: SegmentSet, var targetGain: Float, var gap: GapMs?) {
        /**
         * Gain reached at the end of the last block; render ramps from here to targetGain.
         */
        private var gain = targetGain
        private var cur: Voice? = null
        private var old: Voice? = null
        /**
         * Index of the segment last chosen by pickNext, so it can avoid an immediate repeat; -1
         * before any pick.
         */
        private var lastSeg = -1
        /** Silence frames still to elapse before the next segment begins (consumed by the render loop). */
        private var gapLeft = -1L
        /** A drawn gap waiting to be applied once [old]'s fade-out finishes (-1 = none pending). */
        private var pendingGap = -1L

        // Fade-out after removal, via a shared cosine envelope. leaveLen < 0 = not leaving.
        private var leavePos = 0L
        /**
         * Level the leave envelope starts from, so a second removal fades from the current level
         * instead of jumping back to full.
         */
        private var leaveFrom = 1f
        private var leaveLen = -1L
        /**
         * Set once the layer has nothing left to play; Mixer.render then drops it from leaving.
         */
        var done = false
            private set

        /**
         * Starts or restarts the fade-out over frames, clamped to at least 1 so a 0 ms removal
         * still takes one frame.
         */
        fun beginLeave(frames: Long) {
            // Nothing playing: finished at once. If a fade-out is already running, continue
            // from its current level.
            if (cur == null && old == null) {
                done = true; return
            }
            // If a leave is already running, leaveEnv() is taken before leavePos is reset, so the
            // new fade continues from that level.
            leaveFrom = if (leaveLen >= 0L) leaveEnv() else 1f
            leaveLen = frames.coerceAtLeast(1L); leavePos = 0L
        }

        /** Shared cosine fade-out envelope for [leaveFrom]→0, evaluated at [leavePos]. */
        private fun leaveEnv(): Float {
            // A negative leaveLen means not leaving, so the factor is neutral; at or past the end
            // it is exactly 0.
            if (leaveLen < 0L) return 1f
            if (leavePos >= leaveLen) return 0f
            return leaveFrom * cos(leavePos.toFloat() / leaveLen * HALF_PI)
        }

        /**
         * Adds this layer into the shared outL/outR for frames frames; it never clears them.
         */
        fun render(outL: FloatArray, outR: FloatArray, frames: Int) {
            if (done) return
            // Capture targetGain once per block and ramp linearly from the previous gain to it.
            val tg = targetGain
            val startG = gain
            gain = tg
            // Linear ramp, e.g. startG 0.5, tg 1.0 and 256 frames give a step of 0.5/256. The last
            // sample gets just under 1.0, and the next block starts exactly at 1.0.
            val gainStep = (tg - startG) / frames
            var i = 0
            // The loop also stops early once a chunk finishes the leave fade.
            while (i < frames && !done) {
                if (cur == null && old == null) {
                    // Next variant: serve a pending drawn gap first, then pick the next segment.
                    if (gapLeft > 0L) {
                        // Silence is consumed without adding anything, but the leave position
                        // still advances so a fade-out during a gap still ends.
                        val n = minOf((frames - i).toLong(), gapLeft).toInt()
                        gapLeft -= n
                        advanceLeave(n); i += n
                        continue
                    }
                    // If no segment is playable, the rest of the block stays silent; a leaving
                    // layer is then finished.
                    if (!startNext()) { if (leaveLen >= 0L) done = true; return }
                }
                val c = cur; val o = old
                // Run to the nearest boundary (clip end, an env ramp end, the crossfade trigger,
                // or the leave fade end) so per-sample work can drop the bounds checks below.
                var n = (frames - i).toLong()
                if (c != null) {
                    // Stop at triggerAt so onSegmentNearEnd fires on the exact frame. Clamped to 1
                    // so a position already past the trigger still makes progress.
                    if (!c.triggered && o == null) n = minOf(n, (c.triggerAt - c.pos).toLong().coerceAtLeast(1L))
                    n = minOf(n, (c.len - c.pos).toLong())
                    if (c.fading) n = minOf(n, c.envLen - c.envPos)
                }
                if (o != null) {
                    n = minOf(n, (o.len - o.pos).toLong())
                    if (o.fading) n = minOf(n, o.envLen - o.envPos)
                }
                // The clamp to 1 keeps the chunk non-empty even at the leave end; afterChunk then
                // marks done.
                if (leaveLen >= 0L) n = minOf(n, (leaveLen - leavePos).coerceAtLeast(1L))
                // count is always at least 1, so each pass of the outer loop moves i forward.
                val count = n.toInt().coerceAtLeast(1)
                for (k in 0 until count) {
                    // One shared leave factor multiplies the ramped gain for every sample.
                    val f = leaveEnv() * (startG + gainStep * (i + k))
                    c?.let { addFrame(it, f, outL, outR, i + k) }
                    o?.let { addFrame(it, f, outL, outR, i + k) }
                    if (leaveLen >= 0L) leavePos++
                }
                i += count
                afterChunk()
            }
        }

        /**
         * Mono samples are copied to both channels. Otherwise only the first two channels of each
         * interleaved frame are read, at pos × channels and the next index.
         */
        private fun addFrame(v: Voice, f: Float, outL: FloatArray, outR: FloatArray, at: Int) {
            val g = v.env() * f
            val clip = v.clip
            val s = clip.samples
            if (clip.channels == 1) {
                val m = s.get(v.pos) * g; outL[at] += m; outR[at] += m
            } else {
                val idx = v.pos * clip.channels; outL[at] += s.get(idx) * g; outR[at] += s.get(idx + 1) * g
            }
            v.pos++
            if (v.envPos < v.envLen) v.envPos++
        }

        /**
         * Used for silent gap frames: moves the leave fade on and runs the same end-of-chunk
         * checks as rendered audio.
         */
        private fun advanceLeave(k: Int) {
            if (leaveLen >= 0L) leavePos += k
            afterChunk()
        }

        /** Bookkeeping after a rendered chunk: finish, wrap, fade old out, schedule next. */
        private fun afterChunk() {
            // The leave check comes first, so a finished fade-out ends the layer before any wrap
            // or new segment is scheduled.
            if (leaveLen >= 0L && leavePos >= leaveLen) { done = true; return }
            val o = old
            if (o != null) {
                // A fading-out voice that reaches its clip end wraps, so a short clip keeps
                // sounding until the fade finishes.
                if (o.pos >= o.len) o.pos = 0
                // A completed fade with envTo 0 is silent, so dropping old here removes only an
                // inaudible voice.
                if (!o.fading && o.envTo == 0f) {          // fade-out finished → drop it
                    old = null
                    if (pendingGap >= 0L) {                // now apply the drawn wall-clock gap
                        gapLeft = pendingGap; pendingGap = -1L
                    }
                }
            }
            val c = cur
            if (c != null) {
                // On wrap, triggered is cleared so the next pass can fire onSegmentNearEnd again.
                if (c.pos >= c.len) { c.pos = 0; c.triggered = false }
                // old must be null, so a new transition never starts while the previous crossfade
                // is still running.
                if (!c.triggered && old == null && c.pos >= c.triggerAt) {
                    c.triggered = true; onSegmentNearEnd(c)
                }
            }
        }

        /**
         * Runs once per pass over a segment, at triggerAt, and chooses between a gap transition, a
         * crossfade or plain looping.
         */
        private fun onSegmentNearEnd(c: Voice) {
            if (leaveLen >= 0L) return                  // fade-out only — don't start anything new
            val g = gap
            if (g != null && g.maxMs > 0L) {
                // New variant: draw a wall-clock gap now, fade this segment to silence, then
                // serve the gap and fade in the next segment.
                c.fade(c.env(), 0f, crossfadeFrames)
                old = c; cur = null
                // The drawn gap starts (in afterChunk) once this fade-out completes.
                pendingGap = msToFrames(if (g.maxMs > g.minMs) random.nextLong(g.minMs, g.maxMs + 1L) else g.maxMs)
            } else if (segments.count > 1) {
                // Continuous layer with several segments: crossfade to a different one.
                val next = pickNext() ?: return
                // Equal-power crossfade: the old voice goes from its current level to 0 while the
                // next goes 0→1 over the same frames. At the midpoint each is near 0.707, so
                // summed power stays level.
                c.fade(c.env(), 0f, crossfadeFrames)
                old = c
                next.fade(0f, 1f, crossfadeFrames)
                cur = next
            }
            // Single-segment continuous loop: cur simply wraps
            // (c.triggered resets to false on wrap in afterChunk).
        }

        /** Returns false if there are no playable segments to start. */
        private fun startNext(): Boolean {
            // Clears the gap marker, which render has already counted down to 0.
            gapLeft = -1L
            val nxt = pickNext() ?: return false
            // A fresh segment after a gap or at layer start fades in over FADE_IN_MS, e.g. 72,000
            // frames at 48 kHz.
            nxt.fade(0f, 1f, msToFrames(FADE_IN_MS))
            cur = nxt
            return true
        }

        /** Next playable segment — random, avoiding the one just played when another is playable. */
        private fun pickNext(): Voice? {
            val n = segments.count
            if (n <= 0) return null
            var cand: Voice? = null
            // Scanning begins at a random index and wraps. Example: with n = 3, lastSeg = 1 and
            // start = 1, index 1 becomes the fallback and index 2 is returned.
            val start = random.nextInt(n)
            for (k in 0 until n) {
                val idx = (start + k) % n
                val clip = segments.clip(idx) ?: continue
                if (clip.frames <= 0) continue
                // Null or empty clips are skipped above; with a single segment, a repeat is
                // allowed at once.
                if (idx != lastSeg || n <= 1) { lastSeg = idx; return Voice(clip, idx, crossfadeFrames) }
                cand = Voice(clip, idx, crossfadeFrames)   // the repeat fallback we may return
            }
            // Only reached when every playable segment equals lastSeg; null if none is playable.
            cand?.let { lastSeg = it.seg }
            return cand
        }

        /**
         * 4,500 ms, i.e. 216,000 frames at 48 kHz.
         */
        private val crossfadeFrames get() = msToFrames(CROSSFADE_MS)
    }

    /** One playback voice (a live fade-in clip, or a fading-out old one), with its own envelope. */
    private class Voice(val clip: PcmClip, val seg: Int, crossfadeFrames: Long) {
        val len = clip.frames
        var pos = 0
        var triggered = false
        /**
         * Trigger point: one crossfade length before the end, but never before the clip's
         * midpoint. A 480,000-frame clip triggers at 264,000, while a 192,000-frame clip triggers
         * at 96,000.
         */
        val triggerAt = maxOf(len / 2L, len - crossfadeFrames).toInt()
        /**
         * Defaults give a steady gain of 1 with no fade in progress.
         */
        var envFrom = 1f; var envTo = 1f; var envLen = 0L; var envPos = 0L
        fun fade(a: Float, b: Float, frames: Long) { envFrom = a; envTo = b; envLen = frames; envPos = 0L }
        val fading get() = envPos < envLen
        fun env(): Float {
            if (envPos >= envLen) return envTo
            val t = envPos.toFloat() / envLen
            // Quarter-cycle cos/sin blend from envFrom to envTo; the squares of the two weights
            // sum to 1 at every t.
            return envFrom * cos(t * HALF_PI) + envTo * sin(t * HALF_PI)
        }
    }

    /**
     * Active layers by id; a linked map keeps rendering in insertion order.
     */
    private val layers = linkedMapOf<String, Layer>()
    private val leaving = mutableListOf<Layer>()
    val hasLayers: Boolean get() = layers.isNotEmpty() || leaving.isNotEmpty()
    fun isActive(id: String): Boolean = layers.containsKey(id)

    fun addLayer(id: String, segments: SegmentSet, volume: Float, gainTrim: Float, gap: GapMs?) {
        // A duplicate id is ignored, so the existing layer keeps its gain and gap.
        if (layers.containsKey(id)) return
        layers[id] = Layer(segments, volume * gainTrim, gap)
    }

    /**
     * Remove a layer: it drops from [layers] immediately but keeps rendering a cosine
     * fade-out over [fadeMs]. Use [clear] for an abrupt stop. No-op if unknown.
     */
    fun removeLayer(id: String, fadeMs: Long = REMOVE_FADE_MS) {
        val layer = layers.remove(id) ?: return
        layer.beginLeave(msToFrames(fadeMs))
        // beginLeave sets done at once when nothing is playing.
        if (!layer.done) leaving.add(layer)   // already silent → nothing to fade, drop outright
    }

    /** Begin a fade-out for every layer over [fadeMs]; they keep rendering until it completes. */
    fun removeAll(fadeMs: Long) {
        // Keys are copied first because removeLayer changes layers during the loop.
        for (id in layers.keys.toList()) removeLayer(id, fadeMs)
    }

    /** Drop every layer immediately (abrupt). */
    fun clear() { layers.clear(); leaving.clear() }

    fun setGain(id: String, volume: Float, gainTrim: Float) {
        // Unknown ids and leaving layers are ignored; the new gain is ramped in over the next
        // block.
        layers[id]?.targetGain = volume * gainTrim
    }

    /**
     * Takes effect at the next segment transition, because the gap is only read in
     * onSegmentNearEnd.
     */
    fun setGap(id: String, gap: GapMs?) { layers[id]?.gap = gap }

    private var eqEnabled = false
    private var eqNeedsReset = true

    fun setEqEnabled(enabled: Boolean) {
        // Any toggle marks the filter states for reset, so stale history from an earlier enabled
        // period is not used.
        if (enabled == eqEnabled) return; eqEnabled = enabled; eqNeedsReset = true
    }

    // Persistent master-EQ filters, with a separate filter state per channel.
    private val lowShelf = Biquad.lowShelf(150f, 4f, sampleRate)
    private val highShelf = Biquad.highShelf(6000f, -3f, sampleRate)
    /**
     * Index 0 holds the left channel's state and index 1 the right's, so the channels don't share
     * filter memory.
     */
    private val lowState = Array(2) { Biquad.State() }
    private val highState = Array(2) { Biquad.State() }

    /** Render one mix block of [frames] stereo frames into [out] (interleaved L,R short PCM). */
    fun render(out: ShortArray, frames: Int) {
        require(out.size >= frames * 2) { "out too small" }
        // The buffers only ever grow; newly allocated arrays are already zero, so only reused ones
        // need clearing over the first frames entries.
        if (mixL.size < frames) { mixL = FloatArray(frames); mixR = FloatArray(frames) }
        else {
            java.util.Arrays.fill(mixL, 0, frames, 0f)
            java.util.Arrays.fill(mixR, 0, frames, 0f)
        }
        for (l in layers.values) l.render(mixL, mixR, frames)
        // Mix in any layers still fading out from a recent removal, and retire the ones that
        // finished.
        val it = leaving.iterator()
        // Leaving layers render after the active ones and are removed as soon as their fade ends.
        while (it.hasNext()) { val l = it.next(); l.render(mixL, mixR, frames); if (l.done) it.remove() }
        // eqNeedsReset starts true, so the first block always begins from cleared filter states.
        if (eqNeedsReset) { lowState.forEach { it.reset() }; highState.forEach { it.reset() }; eqNeedsReset = false }
        val eq = eqEnabled
        for (e in 0 until frames) {
            var l = mixL[e]; var r = mixR[e]
            if (eq) {
                l = highShelf.process(lowShelf.process(l, lowState[0]), highState[0])
                r = highShelf.process(lowShelf.process(r, lowState[1]), highState[1])
            }
            // SoftLimiter output is truncated to an integer before being narrowed to a short.
            out[e * 2] = SoftLimiter.limit(l).toInt().toShort()
            out[e * 2 + 1] = SoftLimiter.limit(r).toInt().toShort()
        }
    }

    /**
     * Integer frames, e.g. 800 ms at 48,000 Hz gives 38,400.
     */
    private fun msToFrames(ms: Long) = ms * sampleRate / 1000L

    // Reused per-channel buffers the layers sum into each block (grown on demand).
    private var mixL = FloatArray(0)
    private var mixR = FloatArray(0)

    companion object {
        private const val HALF_PI = (Math.PI / 2).toFloat()
        const val FADE_IN_MS = 1_500L
        const val CROSSFADE_MS = 4_500L
        // Default fade-out when a layer is removed.
        const val REMOVE_FADE_MS = 800L
    }
}
