/*
 * Sends custom commands straight to `PlaybackService.handle`, each as an action name prefixed with
 * the package plus a Bundle of arguments. The resulting state is read back from the session extras
 * through `layers`.
 */
package io.github.quarenia.drift

import android.os.Bundle
import android.os.Looper
import io.github.quarenia.drift.audio.PlaybackService
import io.github.quarenia.drift.data.Preset
import io.github.quarenia.drift.data.PresetLibrary
import io.github.quarenia.drift.data.PresetStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The session's command handling, from the custom commands MediaControllerSession sends. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val controller = Robolectric.buildService(PlaybackService::class.java).create()
    private val service = controller.get()

    @After
    fun end() { controller.destroy() }

    private fun send(action: String, args: Bundle.() -> Unit = {}) =
        service.handle("io.github.quarenia.drift.$action", Bundle().apply(args))

    private fun active() = layers(service).map { it.soundId }

    @Test
    fun sleepTimerRunningOutStopsPlayback() {
        send("TOGGLE_LAYER") { putString("soundId", "rain"); putFloat("volume", 0.6f) }
        send("SET_TIMER") { putLong("timerMs", 1000) }
        assertEquals(listOf("rain"), active())
        // Advancing the main looper 1.5 s lets the 1 s timer fire. The layers then empty, the end
        // time resets to -1 and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(emptyList<String>(), active())
        assertEquals(-1L, service.session.sessionExtras.getLong("timerEndsAt"))
        assertFalse(service.session.player.isPlaying)
    }

    @Test
    fun presetReplacesTheLayersAndUnknownSoundsAreSkipped() {
        send("TOGGLE_LAYER") { putString("soundId", "fire"); putFloat("volume", 0.6f) }
        // "user:gone" names no known sound. After the preset is applied, only its rain and thunder
        // remain: fire is replaced and the unknown id is skipped.
        send("TOGGLE_LAYER") { putString("soundId", "user:gone"); putFloat("volume", 0.6f) }
        val preset = PresetLibrary.builtIn.first()
        send("APPLY_PRESET") { putString("presetJson", PresetStore.driftJson.encodeToString(Preset.serializer(), preset)) }
        assertEquals(listOf("rain", "thunder"), active())
        // The last layer, thunder, is checked for the "normal" variant.
        assertEquals("normal", layers(service).last().variantId)
    }
}
