/*
 * Maps one source's playback controls onto calls to the shared MixEngine, keyed by the source or
 * its id. start sets the master gain, adds the layer and sets play state in that order, and both
 * release paths remove the layer, with release using a 0 ms fade.
 */
package io.github.quarenia.drift.audio.mix

import io.github.quarenia.drift.audio.FileSoundSource
import io.github.quarenia.drift.audio.LayerPlayback

/**
 * A [LayerPlayback] that plays its source through the shared [MixEngine].
 * It holds no state of its own; every call is forwarded to the engine.
 */
class PcmLayer(private val engine: MixEngine, override val source: FileSoundSource)
    : LayerPlayback {

    override fun start(play: Boolean, volume: Float, master: Float) {
        engine.setMasterGain(master)
        engine.addLayer(source, volume)
        engine.setPlaying(play)
    }

    override fun setPlaying(play: Boolean) = engine.setPlaying(play)

    override fun setVolume(volume: Float, master: Float) {
        engine.setMasterGain(master)
        engine.setGain(source.id, volume, source.gainTrim)
    }

    override fun setEqEnabled(enabled: Boolean) = engine.setEqEnabled(enabled)

    /**
     * Combines the stored source volume with the new trim.
     */
    override fun setGainTrim(gainLinear: Float) =
        engine.setGain(source.id, source.volume, gainLinear)

    /**
     * Hands the source back to the engine so its gap setting can be refreshed.
     */
    override fun onVariantChanged() = engine.setGap(source)

    override fun releaseWithFadeOut(durationMs: Long) = engine.removeLayer(source.id, durationMs)

    override fun release() = engine.removeLayer(source.id, 0)
}
