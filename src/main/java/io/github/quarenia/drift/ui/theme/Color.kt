/*
 * Top-level Compose colors for the theme, each an opaque 0xAARRGGBB value with alpha FF.
 */
package io.github.quarenia.drift.ui.theme

import androidx.compose.ui.graphics.Color

val Bg = Color(0xFF0A0F0A)
val Surface = Color(0xFF111A0E)
val Border = Color(0xFF1E3014)
val TextDim = Color(0xFF4DD470)
val TextActive = Color(0xFF00FF41)
val Accent = Color(0xFFC8A030)
val Danger = Color(0xFFC05030)
