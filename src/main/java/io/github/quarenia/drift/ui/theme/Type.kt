/*
 * Declares the app's two bundled monospace font families, a serif alias, and a Material Typography
 * that sets body text in JetBrains Mono and labels and titles in Share Tech Mono.
 */
package io.github.quarenia.drift.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import io.github.quarenia.drift.R

/**
 * Only a regular and a bold face are bundled; text asking for Bold uses the bold file.
 */
val jetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

val shareTechMono = FontFamily(Font(R.font.share_tech_mono_regular))

/** The serif of the italic "i" on info buttons. */
val infoSerif = FontFamily.Serif

/**
 * Only these four styles are set; every other style keeps the Typography default.
 */
val typography = Typography(
    bodyLarge = TextStyle(fontFamily = jetBrainsMono),
    bodyMedium = TextStyle(fontFamily = jetBrainsMono),
    labelLarge = TextStyle(fontFamily = shareTechMono),
    titleMedium = TextStyle(fontFamily = shareTechMono),
)
