/*
 * Defines the palettes: two fixed ones and a builder that derives a dark palette from one seed
 * colour. `LocalDriftColors` hands the active palette to composables and falls back to the
 * phosphor palette when none is provided.
 */
package io.github.quarenia.drift.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** The green phosphor look, DriftTheme's default. */
val phosphorColors = DriftColors(
    bg = Color(0xFF0A0F0A),
    cardBg = Color(0xFF0F170E),
    cardBgOn = Color(0xFF142213),
    cardLine = Color(0xFF1E3014),
    greenLine = Color(0xFF2F6B34),
    greenBright = Color(0xFF2FE04A),
    greenMid = Color(0xFF27B83E),
    greenDim = Color(0xFF1E8A30),
    greenFaint = Color(0xFF3F7A48),
    greenGlow = Color(0x662FE04A),
    greenGlowSoft = Color(0x222FE04A),
    amber = Color(0xFFC8A030),
    amberGlow = Color(0x44C8A030),
    textDim = Color(0xFF4DD470),
    vuOff = Color(0xFF1A2A18),
    red = Color(0xFFE05A3A),
    redBg = Color(0xFF2A100C),
    redLine = Color(0xFF6B2A1E),
)

/** The light look: dark green ink on paper. */
val daylightColors = DriftColors(
    bg = Color(0xFFF2F0E8),
    cardBg = Color(0xFFE8E5DA),
    cardBgOn = Color(0xFFDCE8D6),
    cardLine = Color(0xFFC4C0B0),
    greenLine = Color(0xFF7FA886),
    greenBright = Color(0xFF1F6B2C),
    greenMid = Color(0xFF2E7D3A),
    greenDim = Color(0xFF4E8A58),
    greenFaint = Color(0xFF5E7A62),
    greenGlow = Color(0x331F6B2C),
    greenGlowSoft = Color(0x141F6B2C),
    amber = Color(0xFF9A6A00),
    amberGlow = Color(0x339A6A00),
    textDim = Color(0xFF2B4A30),
    vuOff = Color(0xFFD2CFC2),
    red = Color(0xFFB0301A),
    redBg = Color(0xFFF5DDD6),
    redLine = Color(0xFFD08070),
    isLight = true,
)

/** A dark palette in the hue of [seed], built the way the phosphor one is. */
fun driftPaletteFor(seed: Color): DriftColors {
    // `mix` blends from near-black toward the seed: 0 gives the black, 1 the seed. Surfaces use
    // low fractions (0.04–0.18) and text roles high ones (0.6–0.85), which keeps bright ink on a
    // dark ground. The amber and red roles are fixed to the same values as the phosphor palette.
    val black = Color(0xFF080A0A)
    fun mix(f: Float) = lerp(black, seed, f)
    return DriftColors(
        bg = mix(0.04f), cardBg = mix(0.07f), cardBgOn = mix(0.12f), cardLine = mix(0.18f),
        greenLine = mix(0.4f), greenBright = seed, greenMid = mix(0.8f), greenDim = mix(0.6f),
        greenFaint = mix(0.5f), greenGlow = seed.copy(alpha = 0.4f), greenGlowSoft = seed.copy(alpha = 0.13f),
        amber = Color(0xFFC8A030), amberGlow = Color(0x44C8A030), textDim = mix(0.85f), vuOff = mix(0.14f),
        red = Color(0xFFE05A3A), redBg = Color(0xFF2A100C), redLine = Color(0xFF6B2A1E),
    )
}

/** The palette in force, provided by DriftTheme. */
val LocalDriftColors = compositionLocalOf { phosphorColors }
