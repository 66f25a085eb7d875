/*
 * Controls one sound layer through its life: start it with a play state and both volumes, adjust
 * playback, volume, EQ and trim while it runs, then release it at once or after a fade.
 */
package io.github.quarenia.drift.audio

/**
 * A handle to a playing layer.
 */
internal interface LayerPlayback {
    /** The source this handle is currently playing. */
    val source: FileSoundSource

    /** Starts the layer with the given play state and volume levels. */
    fun start(play: Boolean, volume: Float, master: Float)
    fun setPlaying(play: Boolean)
    /**
     * Takes the layer's own volume and the master level separately, as start does.
     */
    fun setVolume(volume: Float, master: Float)
    /** Turns EQ on or off. */
    fun setEqEnabled(enabled: Boolean)
    /** Applies a linear gain trim. */
    fun setGainTrim(gainLinear: Float)
    /** Called when the layer's variant has changed. */
    fun onVariantChanged()
    fun release()

    /**
     * Fade the layer out over [durationMs], then release it.
     */
    fun releaseWithFadeOut(durationMs: Long = REMOVE_FADE_MS)

    companion object {
        /** Default fade duration for a removed layer. */
        const val REMOVE_FADE_MS = 800L
    }
}
