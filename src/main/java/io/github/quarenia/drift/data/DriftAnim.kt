package io.github.quarenia.drift.data

import androidx.compose.runtime.compositionLocalOf

/** How much the screen moves: the ASCII spinner, the VU flicker and the scanline overlay. */
enum class DriftAnim(val label: String, val spinner: Boolean, val vuFlicker: Boolean, val scanlines: Boolean) {
    FULL("FULL", true, true, true),
    CALM("CALM", false, false, true),
    OFF("OFF", false, false, false);

    companion object {
        fun fromName(name: String?): DriftAnim = entries.firstOrNull { it.name == name } ?: FULL
    }
}

/** The animation setting in force, provided by MainActivity from the settings. */
val LocalDriftAnim = compositionLocalOf { DriftAnim.FULL }
