/*
 * Declares the commands the mixer UI sends to playback: toggling and adjusting sound layers,
 * choosing variants, stopping, applying presets, timers, output mode and mute.
 */
package io.github.quarenia.drift.ui.mixer

import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.Preset

interface MixerSession {
    fun toggleLayer(soundId: String, volume: Float, variantId: String?)
    fun setVolume(soundId: String, volume: Float)
    fun setTrim(soundId: String, gain: Float)
    fun setVariant(soundId: String, variantId: String?)
    fun stop()
    fun applyPreset(preset: Preset)
    fun setTimer(durationMs: Long)
    fun cancelTimer()
    fun setOutputMode(mode: OutputMode)
    fun setMuted(muted: Boolean)
}
