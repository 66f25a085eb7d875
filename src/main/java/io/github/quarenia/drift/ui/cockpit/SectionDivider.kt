/*
 * Shared small text pieces of the cockpit: a section title between two thin rules, a plain small
 * heading, and an entrance modifier. The entrance modifier fades an element in and lifts it 12 dp
 * into place after a delay. Colours come from the palette in `LocalDriftColors`.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.shareTechMono
import kotlinx.coroutines.delay

/** A section heading between two rules: `── SOUNDS ──────`. */
@Composable
fun SectionDivider(title: String, modifier: Modifier = Modifier) {
    val c = LocalDriftColors.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The leading rule takes 6% of the row's width, plus 10 dp of padding before the title.
        Box(Modifier.padding(end = 10.dp).height(1.dp).fillMaxWidth(0.06f).background(c.cardLine))
        Text(title, color = c.greenDim, fontSize = 11.sp, fontFamily = shareTechMono, letterSpacing = 3.sp)
        // The trailing rule fills whatever width is left after the leading rule and the title.
        Box(Modifier.padding(start = 10.dp).height(1.dp).fillMaxWidth().background(c.cardLine))
    }
}

/** The small heading over a panel or a group of settings. */
@Composable
fun Heading(text: String) {
    Text(text, color = LocalDriftColors.current.greenDim, fontSize = 10.sp, fontFamily = shareTechMono, letterSpacing = 3.sp)
}

/** Fades the element in and lifts it into place [delayMs] after it first appears. */
fun Modifier.entrance(delayMs: Int): Modifier = composed {
    // `composed` gives each element that uses the modifier its own `shown` flag and its own
    // animation.
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once when the element enters composition. The delay therefore
    // counts from first appearance, and recompositions do not restart it.
    LaunchedEffect(Unit) {
        delay(delayMs.toLong())
        shown = true
    }
    // Animates from 0 to 1 over 320 ms. At 0 the element is invisible and 12 dp low; at 0.5 it is
    // half visible and 6 dp low.
    val progress by animateFloatAsState(if (shown) 1f else 0f, tween(320), label = "entrance")
    graphicsLayer {
        alpha = progress
        translationY = (1f - progress) * 12.dp.toPx()
    }
}
