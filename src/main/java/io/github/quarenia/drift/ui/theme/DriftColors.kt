package io.github.quarenia.drift.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Set of color tokens for the app's palette; [isLight] marks a light variant.
 */
data class DriftColors(
    val bg: Color,
    val cardBg: Color,
    val cardBgOn: Color,
    val cardLine: Color,
    val greenLine: Color,
    val greenBright: Color,
    val greenMid: Color,
    val greenDim: Color,
    val greenFaint: Color,
    val greenGlow: Color,
    val greenGlowSoft: Color,
    val amber: Color,
    val amberGlow: Color,
    val textDim: Color,
    val vuOff: Color,
    val red: Color,
    val redBg: Color,
    val redLine: Color,
    val isLight: Boolean = false,
)
