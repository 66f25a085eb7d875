package io.github.quarenia.drift.ui.theme

import io.github.quarenia.drift.data.ThemeAuto

/**
 * Whether it is day by the [auto] rule: null under OFF, the system setting under SYSTEM, and under
 * SCHEDULE whether [minuteOfDay] falls in [dayStart, nightStart) (wrapping past midnight).
 */
fun isDaytime(auto: ThemeAuto, systemDark: Boolean, minuteOfDay: Int, dayStart: Int, nightStart: Int): Boolean? =
    when (auto) {
        ThemeAuto.OFF -> null
        ThemeAuto.SYSTEM -> !systemDark
        ThemeAuto.SCHEDULE -> if (dayStart <= nightStart) minuteOfDay in dayStart until nightStart
            else minuteOfDay >= dayStart || minuteOfDay < nightStart
    }

/**
 * The preset to show: the picked one while no day/night rule applies; otherwise DAYLIGHT by day
 * and the picked dark preset (PHOSPHOR for a light pick) by night, swapped while [flipActive].
 */
fun resolveTheme(
    picked: ThemePreset, auto: ThemeAuto, systemDark: Boolean, minuteOfDay: Int,
    dayStart: Int, nightStart: Int, flipActive: Boolean,
): ThemePreset {
    val day = isDaytime(auto, systemDark, minuteOfDay, dayStart, nightStart) ?: return picked
    return if (day != flipActive) ThemePreset.DAYLIGHT
        else if (picked.colors.isLight) ThemePreset.PHOSPHOR else picked
}

/** Minutes from [minuteOfDay] to the next scheduled switch, 1..1440. */
fun minutesUntilNextSwitch(minuteOfDay: Int, dayStart: Int, nightStart: Int): Int =
    listOf(dayStart, nightStart).minOf { ((it - minuteOfDay + 1439) % 1440) + 1 }
