/*
 * Robolectric screen tests, one per class, each launching MainActivity through `Screen` and acting
 * by visible labels (tap, has, type, idle). Each test checks both the text on screen and the state
 * PlaybackService publishes. `layers` reads that state by decoding the JSON list stored under
 * "activeLayers" in the session extras.
 */
package io.github.quarenia.drift

import androidx.core.view.WindowCompat
import io.github.quarenia.drift.audio.PlaybackService
import io.github.quarenia.drift.data.PresetLayer
import io.github.quarenia.drift.data.PresetStore
import io.github.quarenia.drift.data.SettingsStore
import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.github.quarenia.drift.data.SoundLibrary
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Each screen test is a class of its own: Compose keeps the first test's frame clock, so
// surefire starts a fresh JVM per class (reuseForks=false). They drive MainActivity as a user
// would, while PlaybackService carries out what the screen sends.

internal fun layers(service: PlaybackService): List<PresetLayer> =
    PresetStore.driftJson.decodeFromString(service.session.sessionExtras.getString("activeLayers")!!)

/**
 * The first OFF chip belongs to rain. Tapping it adds the layer and starts the player; tapping ON
 * then empties the mix and the status returns to IDLE.
 */
@RunWith(RobolectricTestRunner::class)
class TappingASoundCardTogglesItsLayerTest {
    @Test
    fun tappingASoundCardTogglesItsLayer() {
        val (screen, service) = Screen.launch()
        screen.tap("OFF")
        assertEquals(listOf("rain"), layers(service).map { it.soundId })
        assertTrue(service.session.player.isPlaying)
        assertTrue(screen.has("PLAYING · 1 LAYER"))
        screen.tap("ON")
        assertEquals(emptyList<PresetLayer>(), layers(service))
        assertTrue(screen.has("IDLE"))
    }
}

@RunWith(RobolectricTestRunner::class)
class VariantPauseAndStopAllReachThePlaybackTest {
    @Test
    fun variantPauseAndStopAllReachThePlayback() {
        val (screen, service) = Screen.launch()
        // Index 1 picks the second OFF chip, which belongs to thunder. RARE then sets that layer's
        // variant.
        screen.tap("OFF", 1).tap("RARE")
        assertEquals("rare", layers(service).single { it.soundId == "thunder" }.variantId)
        // One press of + raises thunder's trim from 0 to 1.5 dB, and the screen shows it as "TRIM
        // +1.5 dB".
        screen.tap("THUNDER").tap("+")
        assertEquals(1.5f, SoundLibrary.trimDbOf("thunder"))
        assertTrue(screen.has("TRIM +1.5 dB"))
        screen.tap("PAUSE")
        assertTrue(service.session.sessionExtras.getBoolean("muted"))
        assertTrue(screen.has("MUTED · 1 LAYER"))
        screen.tap("STOP ALL")
        assertEquals(emptyList<PresetLayer>(), layers(service))
    }
}

@RunWith(RobolectricTestRunner::class)
class BuiltInPresetLoadsItsLayersTest {
    @Test
    fun builtInPresetLoadsItsLayers() {
        val (screen, service) = Screen.launch()
        screen.tap("RAINY NIGHT")
        assertEquals(listOf("rain", "thunder"), layers(service).map { it.soundId })
        assertTrue(screen.has("PLAYING · 2 LAYERS"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SavingWithABlankNameSavesMixNAndSurvivesARestartTest {
    @Test
    fun savingWithABlankNameSavesMixNAndSurvivesARestart() {
        val (screen, _) = Screen.launch()
        // Saving with a blank name yields "Mix 1". The second launch proves it was read back from
        // storage; ✕ then deletes it from the store.
        screen.tap("OFF").tap("+ SAVE MIX").tap("SAVE")
        assertTrue(screen.has("Mix 1"))
        val (again, _) = Screen.launch()
        assertTrue(again.has("Mix 1"))
        again.tap("✕")
        assertEquals(emptyList<Any>(), PresetStore(again.activity).load())
    }
}

@RunWith(RobolectricTestRunner::class)
class SleepTimerAndOutputAreSentAndShownTest {
    @Test
    fun sleepTimerAndOutputAreSentAndShown() {
        val (screen, service) = Screen.launch()
        screen.tap("OFF").tap("15M")
        assertTrue(service.session.sessionExtras.getLong("timerEndsAt") > System.currentTimeMillis())
        // Either string passes, since a second may tick between setting the timer and reading the
        // screen.
        assertTrue(screen.has("15:00 LEFT") || screen.has("14:59 LEFT"))
        screen.tap("CANCEL")
        assertEquals(-1L, service.session.sessionExtras.getLong("timerEndsAt"))
        screen.tap("HEADPHONES")
        assertEquals("HEADPHONES", service.session.sessionExtras.getString("outputMode"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PickingAThemeInTheMenuIsStoredAndShownTest {
    @Test
    fun pickingAThemeInTheMenuIsStoredAndShown() {
        val (screen, _) = Screen.launch()
        // Picking DAYLIGHT both stores its name and switches the status bar icons to the
        // light-background style.
        screen.tap("≡ MENU").tap("SETTINGS").tap("DAYLIGHT")
        assertEquals("DAYLIGHT", SettingsStore(screen.activity).themeName)
        val window = screen.activity.window
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }
}

@RunWith(RobolectricTestRunner::class)
class AboutAndCreditsOpenFromTheMenuTest {
    @Test
    fun aboutAndCreditsOpenFromTheMenu() {
        val (screen, _) = Screen.launch()
        screen.tap("≡ MENU").tap("ABOUT")
        // Only the "VERSION" prefix is checked, so the test holds for any version string.
        assertTrue(screen.texts().any { it.startsWith("VERSION") })
        screen.tap("←").tap("CREDITS")
        assertTrue(screen.has("FIELD RECORDINGS · CC0"))
        assertTrue(screen.has("Space Whale, Life Support, Thruster"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavRetriever::class])
class ImportAndDeleteThroughTheScreenTest {
    @Test
    fun importAndDeleteThroughTheScreen() {
        val (screen, _) = Screen.launch()
        val activity = shadowOf(screen.activity)
        val wav = File(screen.activity.cacheDir, "porch.wav")
        wav.writeBytes(File("src/main/res/raw/aud_wind_0.wav").readBytes())
        screen.tap("+ IMPORT YOUR OWN SOUND")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        screen.idle().tap("IMPORT")
        repeat(50) { if (!screen.has("MY SOUND")) screen.idle() }
        assertTrue(screen.has("MY SOUND"))
        screen.tap("≡ MENU").tap("MY SOUNDS").tap("RENAME").type("Porch").tap("RENAME")
        assertTrue(screen.has("PORCH"))
        // DELETE is tapped twice: once in the row and once more to confirm.
        screen.tap("DELETE").tap("DELETE")
        assertFalse(screen.has("Porch"))
        assertEquals(emptyList<Any>(), SoundLibrary.custom.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class DarkPickByDayIsStoredAndFlipsTheDaylightThemeTest {
    @Test
    fun darkPickByDayIsStoredAndFlipsTheDaylightTheme() {
        val (screen, _) = Screen.launch()
        val window = screen.activity.window
        fun light() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        screen.tap("≡ MENU").tap("SETTINGS").tap("SYSTEM")
        assertTrue(light())
        screen.tap("ICE")
        val store = SettingsStore(screen.activity)
        assertEquals("ICE" to true, store.themeName to store.themeFlipIsDay)
        assertFalse(light())
        screen.tap("DAYLIGHT")
        assertEquals("ICE" to null, SettingsStore(screen.activity).let { it.themeName to it.themeFlipIsDay })
        assertTrue(light())
    }
}
