/*
 * DriftTheme publishes the given DriftColors through LocalDriftColors and wraps content in
 * MaterialTheme with a color scheme chosen from that palette. Light palettes get a scheme built
 * from their own fields. Every dark palette shares one fixed scheme, so Material components look
 * the same under any dark preset, while LocalDriftColors still carries the chosen palette.
 */
package io.github.quarenia.drift.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Built once from top-level color values, not from any DriftColors instance.
 */
private val DriftColorScheme: ColorScheme = darkColorScheme(
    primary       = TextActive,
    onPrimary     = Bg,
    secondary     = Accent,
    onSecondary   = Bg,
    background    = Bg,
    onBackground  = TextDim,
    surface       = Surface,
    onSurface     = TextDim,
    outline       = Border,
    error         = Danger,
    onError       = Bg,
)

private fun lightSchemeFor(c: DriftColors): ColorScheme = lightColorScheme(
    primary       = c.greenBright,
    onPrimary     = c.bg,
    secondary     = c.amber,
    onSecondary   = c.bg,
    background    = c.bg,
    onBackground  = c.textDim,
    surface       = c.cardBg,
    onSurface     = c.textDim,
    outline       = c.greenDim,
    error         = c.red,
    onError       = c.bg,
)

@Composable
fun DriftTheme(
    colors: DriftColors = phosphorColors,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalDriftColors provides colors) {
        // lightSchemeFor runs on every recomposition of DriftTheme with a light palette, because
        // it is called inline here.
        MaterialTheme(
            colorScheme = if (colors.isLight) lightSchemeFor(colors) else DriftColorScheme,
            typography  = typography,
            content     = content,
        )
    }
}
