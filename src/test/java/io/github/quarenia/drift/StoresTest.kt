/*
 * Checks that SettingsStore and LayerMemoryStore persist across instances. Each test writes
 * through one store and reads through a new one over the same app files.
 */
package io.github.quarenia.drift

import io.github.quarenia.drift.data.DriftAnim
import io.github.quarenia.drift.data.LayerMemoryStore
import io.github.quarenia.drift.data.PresetLayer
import io.github.quarenia.drift.data.SettingsStore
import io.github.quarenia.drift.data.ThemeAuto
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What Drift stores survives a restart (a new store over the same files). */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsSurviveARestartAndAClearedFlipStaysCleared() {
        SettingsStore(app).apply {
            updateTheme("ICE")
            updateThemeAuto(ThemeAuto.SCHEDULE)
            updateSchedule(360, 1200)
            updateAnim(DriftAnim.OFF)
            // The flip keeps both its side and its until value, which is 1234 here.
            setThemeFlip(true, 1234L)
        }
        val again = SettingsStore(app)
        assertEquals(listOf("ICE", ThemeAuto.SCHEDULE, 360, 1200, DriftAnim.OFF, true, 1234L),
            with(again) { listOf(themeName, themeAuto, dayStartMin, nightStartMin, anim, themeFlipIsDay, themeFlipUntil) })
        // Clearing the flip is persisted too, so yet another store reads null.
        again.clearThemeFlip()
        assertNull(SettingsStore(app).themeFlipIsDay)
    }

    @Test
    fun layerMemorySurvivesARestartAndAnUnreadableFileReadsAsEmpty() {
        // A null variant and a named one both round-trip.
        val layers = listOf(PresetLayer("rain", null, 0.4f), PresetLayer("thunder", "rare", 0.9f))
        LayerMemoryStore(app).save(layers)
        assertEquals(layers, LayerMemoryStore(app).load())
        // Unparseable JSON loads as an empty list instead of failing.
        File(app.filesDir, "layer_memory.json").writeText("{oops")
        assertEquals(emptyList<PresetLayer>(), LayerMemoryStore(app).load())
    }
}
