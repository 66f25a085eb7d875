package io.github.quarenia.drift.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

/**
 * The user's look settings, kept in SharedPreferences. Every value is Compose state, so a change
 * recomposes what reads it.
 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("drift_settings", Context.MODE_PRIVATE)

    /** Name of the picked ThemePreset; null until one is picked. */
    var themeName: String? by mutableStateOf(prefs.getString(KEY_THEME, null))
        private set
    var themeAuto: ThemeAuto by mutableStateOf(ThemeAuto.fromName(prefs.getString(KEY_AUTO, null)))
        private set
    /** Minute of day (0..1439) the day look starts at under SCHEDULE. */
    var dayStartMin: Int by mutableStateOf(prefs.getInt(KEY_DAY, 7 * 60))
        private set
    var nightStartMin: Int by mutableStateOf(prefs.getInt(KEY_NIGHT, 19 * 60))
        private set
    /** The day/night phase a timed theme flip was made in, or null when no flip is recorded. */
    var themeFlipIsDay: Boolean? by mutableStateOf(
        if (prefs.contains(KEY_FLIP_DAY)) prefs.getBoolean(KEY_FLIP_DAY, false) else null,
    )
        private set
    /** When the flip ends, in epoch ms. */
    var themeFlipUntil: Long by mutableStateOf(prefs.getLong(KEY_FLIP_UNTIL, 0L))
        private set
    var anim: DriftAnim by mutableStateOf(DriftAnim.fromName(prefs.getString(KEY_ANIM, null)))
        private set

    fun updateTheme(name: String) {
        themeName = name
        prefs.edit { putString(KEY_THEME, name) }
    }

    fun updateThemeAuto(auto: ThemeAuto) {
        themeAuto = auto
        prefs.edit { putString(KEY_AUTO, auto.name) }
    }

    fun updateSchedule(dayStart: Int, nightStart: Int) {
        dayStartMin = dayStart
        nightStartMin = nightStart
        prefs.edit { putInt(KEY_DAY, dayStart); putInt(KEY_NIGHT, nightStart) }
    }

    fun updateAnim(value: DriftAnim) {
        anim = value
        prefs.edit { putString(KEY_ANIM, value.name) }
    }

    fun setThemeFlip(isDay: Boolean, until: Long) {
        themeFlipIsDay = isDay
        themeFlipUntil = until
        prefs.edit { putBoolean(KEY_FLIP_DAY, isDay); putLong(KEY_FLIP_UNTIL, until) }
    }

    fun clearThemeFlip() {
        themeFlipIsDay = null
        themeFlipUntil = 0L
        prefs.edit { remove(KEY_FLIP_DAY); remove(KEY_FLIP_UNTIL) }
    }

    private companion object {
        const val KEY_THEME = "theme"
        const val KEY_AUTO = "theme_auto"
        const val KEY_DAY = "day_start_min"
        const val KEY_NIGHT = "night_start_min"
        const val KEY_FLIP_DAY = "theme_flip_is_day"
        const val KEY_FLIP_UNTIL = "theme_flip_until"
        const val KEY_ANIM = "anim"
    }
}
