package io.github.quarenia.drift

import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import io.github.quarenia.drift.data.LocalDriftAnim
import io.github.quarenia.drift.data.SettingsStore
import io.github.quarenia.drift.data.SoundLibrary
import io.github.quarenia.drift.data.ThemeAuto
import io.github.quarenia.drift.ui.theme.DriftTheme
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.isDaytime
import io.github.quarenia.drift.ui.theme.resolveTheme
import io.github.quarenia.drift.ui.theme.ThemePreset

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full-bleed window with transparent system bars. The icon appearance follows
        // the theme below.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Hidden once here at creation; onWindowFocusChanged repeats it on every focus gain.
        hideStatusBar()

        // Initialized before setContent, so the library is ready by the first composition.
        SoundLibrary.init(this)

        setContent {
            val context = LocalContext.current
            // remember keeps one SettingsStore across recompositions; a recreated activity builds
            // a new one.
            val store = remember { SettingsStore(context) }
            // A missing or unrecognized stored theme name falls back to PHOSPHOR.
            val preset = ThemePreset.entries.firstOrNull { it.name == store.themeName }
                ?: ThemePreset.PHOSPHOR
            // Minute-of-day clock that drives the day/night schedule.
            val scheduled = store.themeAuto == ThemeAuto.SCHEDULE
            val minuteOfDay by rememberMinuteOfDay(scheduled, lifecycle)
            val systemDark = isSystemInDarkTheme()
            // The clock's current daylight state, or null when it is unknown. Drives the
            // manual-pick override, independent of whichever theme the flip currently shows.
            val clockIsDay = isDaytime(
                store.themeAuto, systemDark, minuteOfDay,
                store.dayStartMin, store.nightStartMin,
            )
            // A flip recorded for another day/night phase is stale once the clock has moved
            // on: clear it.
            LaunchedEffect(clockIsDay) {
                // A null flip means none is recorded, so there is nothing to clear.
                if (store.themeFlipIsDay != null && store.themeFlipIsDay != clockIsDay) {
                    store.clearThemeFlip()
                }
            }
            // The flip shows only while its recorded phase is still current and its timer
            // hasn't expired.
            val flipActive = clockIsDay != null && store.themeFlipIsDay == clockIsDay &&
                System.currentTimeMillis() < store.themeFlipUntil
            val initialColors = resolveTheme(
                preset, store.themeAuto, systemDark, minuteOfDay,
                store.dayStartMin, store.nightStartMin, flipActive,
            )
            // A picked preset is stored unless it is a light one while the day/night state is
            // known. A pick whose lightness disagrees with the current phase starts a timed
            // flip; any other pick clears the flip.
            val onSelectPreset: (ThemePreset) -> Unit = { picked ->
                if (clockIsDay == null || !picked.colors.isLight) {
                    store.updateTheme(picked.name)
                }
                if (clockIsDay != null && picked.colors.isLight != clockIsDay) {
                    // Example: by day (clockIsDay true) a dark pick is stored and starts a flip
                    // tagged as day; at night a light pick is not stored but starts a flip tagged
                    // as night.
                    store.setThemeFlip(clockIsDay, flipUntil(store))
                } else {
                    // Also reached for a light pick by day, which is then neither stored nor
                    // flipped.
                    store.clearThemeFlip()
                }
            }
            // Taken from the resolved theme, so the bar icons follow a scheduled or flipped theme,
            // not just the picked preset.
            val light = initialColors.colors.isLight
            // Keep the system bar icon appearance in sync with the theme, including when the
            // day/night schedule flips it while the app is running.
            SideEffect {
                // SideEffect runs after every successful composition, so the insets controller is
                // updated each time the theme is re-resolved.
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = light
                    isAppearanceLightNavigationBars = light
                }
            }
            DriftTheme(initialColors.colors) {
                CompositionLocalProvider(LocalDriftAnim provides store.anim) {
                    RequestNotificationPermission()
                    val bg = LocalDriftColors.current.bg
                    // No content insets: the mixer screen draws full-bleed over the theme
                    // background.
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        containerColor = bg,
                        contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    ) { padding ->
                        MixerScreen(
                            modifier = Modifier.padding(padding),
                            store = store,
                            pickedPreset = preset,
                            scheduledPreset = initialColors,
                            onSelectPreset = onSelectPreset,
                        )
                    }
                }
            }
        }
    }

    /**
     * Hide the status bar app-wide; it comes back transiently on a swipe from the screen
     * edge. Re-applied on each window focus gain so a transient swipe can't leave it
     * visible during use.
     */
    private fun hideStatusBar() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only on gaining focus; losing it leaves the bars as they are.
        if (hasFocus) hideStatusBar()
    }
}
