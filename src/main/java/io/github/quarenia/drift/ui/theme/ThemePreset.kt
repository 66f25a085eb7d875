/*
 * Each preset pairs a display label and swatch with a full palette. AMBER, ICE and MONO derive
 * theirs from their swatch color, while PHOSPHOR and DAYLIGHT use fixed palettes.
 */
package io.github.quarenia.drift.ui.theme

import androidx.compose.ui.graphics.Color

enum class ThemePreset(val label: String, val swatch: Color, val colors: DriftColors) {
    PHOSPHOR ("PHOSPHOR",  Color(0xFF2FE04A), phosphorColors),
    AMBER    ("AMBER",     Color(0xFFD9A82E), driftPaletteFor(Color(0xFFD9A82E))),
    ICE      ("ICE",       Color(0xFF5AD0E0), driftPaletteFor(Color(0xFF5AD0E0))),
    MONO     ("MONO",      Color(0xFFC8D4C8), driftPaletteFor(Color(0xFFC8D4C8))),
    DAYLIGHT ("DAYLIGHT",  Color(0xFFF2F0E8), daylightColors),
}
