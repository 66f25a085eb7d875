/*
 * Draws a full-size overlay of faint horizontal lines with a soft band sliding down over them,
 * unless the LocalDriftAnim settings turn scanlines off. An infinite transition moves a value from
 * 0 to 1 over seven seconds and then restarts. The draw lambda reads that value only while
 * drawing, so each frame redraws without recomposing.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import io.github.quarenia.drift.data.LocalDriftAnim
import io.github.quarenia.drift.ui.theme.LocalDriftColors

@Composable
fun ScanlineOverlay(modifier: Modifier = Modifier) {
    val colors = LocalDriftColors.current
    val anim = LocalDriftAnim.current
    // Returning here skips creating the transition, so nothing animates or draws while scanlines
    // are off.
    if (!anim.scanlines) return
    val transition = rememberInfiniteTransition(label = "scanline")
    val sweepY = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(7000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep",
    )
    // Keyed on the State object rather than its value, so the lambda stays the same across frames.
    val drawFn: DrawScope.() -> Unit = remember(sweepY, colors) {
        {
            val spacing = 3.dp.toPx()
            val lineColor = Color.Black.copy(alpha = 0.045f)
            var y = 0f
            // At 3dp spacing and density 2, lines fall every 6px (0, 6, 12…); a zero height draws
            // none.
            while (y < size.height) {
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1f,
                )
                y += spacing
            }
            // Glowing band that sweeps from above the top edge to below the bottom edge
            val barH = size.height * 0.4f
            // Height 1000 gives barH 400: value 0 puts the band at -400 (above the top), 0.5 at
            // 300 and 1 at 1000 (below the bottom).
            val startY = sweepY.value * (size.height + barH) - barH
            val brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to Color.Transparent,
                    0.5f to colors.greenGlowSoft.copy(alpha = 0.09f),
                    1.0f to Color.Transparent,
                ),
                startY = startY,
                endY = startY + barH,
            )
            drawRect(brush = brush, topLeft = Offset(0f, startY), size = Size(size.width, barH))
        }
    }
    // drawBehind paints this content behind whatever the Box holds.
    Box(modifier = modifier.fillMaxSize().drawBehind(drawFn))
}
