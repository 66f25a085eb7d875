/*
 * Implements MixerSession on top of a Media3 MediaController, turning each mixer action into a
 * custom session command. The action string names the operation, and its parameters travel in a
 * Bundle under fixed keys. Every method except stop goes through send, while stop calls the
 * controller directly. Presets are sent as a single JSON string encoded with
 * PresetStore.driftJson.
 */
package io.github.quarenia.drift.ui.mixer

import android.os.Bundle

import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand

import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.Preset
import io.github.quarenia.drift.data.PresetStore

/** Production [MixerSession]: sends each command as a Media3 custom session command. */
internal class MediaControllerSession(private val controller: MediaController) : MixerSession {
    /**
     * Parameters ride in the separate args bundle while the command's own extras stay empty;
     * commands without parameters, such as cancelTimer, get Bundle.EMPTY.
     */
    private fun send(action: String, args: Bundle = Bundle.EMPTY) {
        controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
    }

    override fun toggleLayer(soundId: String, volume: Float, variantId: String?) = send(
        "io.github.quarenia.drift.TOGGLE_LAYER",
        Bundle().apply {
            putString("soundId", soundId)
            putFloat("volume", volume)
            // A null variantId still writes the key, with a null value.
            putString("variantId", variantId)
        }
    )

    override fun setVolume(soundId: String, volume: Float) = send(
        "io.github.quarenia.drift.SET_VOLUME",
        Bundle().apply {
            putString("soundId", soundId)
            putFloat("volume", volume)
        }
    )

    override fun setVariant(soundId: String, variantId: String?) = send(
        "io.github.quarenia.drift.SET_VARIANT",
        Bundle().apply {
            putString("soundId", soundId)
            putString("variantId", variantId)
        }
    )

    override fun setTrim(soundId: String, gain: Float) = send(
        "io.github.quarenia.drift.SET_TRIM",
        Bundle().apply {
            putString("soundId", soundId)
            putFloat("gain", gain)
        }
    )

    /**
     * The duration is in milliseconds; MixerController converts minutes before calling.
     */
    override fun setTimer(durationMs: Long) = send(
        "io.github.quarenia.drift.SET_TIMER",
        Bundle().apply { putLong("timerMs", durationMs) }
    )

    override fun cancelTimer() = send("io.github.quarenia.drift.CANCEL_TIMER")
    /**
     * Sent by enum name, so renaming a constant changes the value received.
     */
    override fun setOutputMode(mode: OutputMode) = send(
        "io.github.quarenia.drift.SET_OUTPUT_MODE",
        Bundle().apply { putString("outputMode", mode.name) }
    )

    override fun setMuted(muted: Boolean) = send(
        "io.github.quarenia.drift.SET_MUTE",
        Bundle().apply { putBoolean("muted", muted) }
    )

    override fun applyPreset(preset: Preset) = send(
        "io.github.quarenia.drift.APPLY_PRESET",
        Bundle().apply {
            putString(
                "presetJson",
                PresetStore.driftJson.encodeToString(Preset.serializer(), preset)
            )
        }
    )

    /**
     * Uses the controller's standard stop instead of a custom command.
     */
    override fun stop() = controller.stop()
}
