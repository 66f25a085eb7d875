/*
 * Small Compose building blocks for a cockpit screen: a text spinner, a segmented level meter, an
 * info button and a bordered badge. Each one reads its colors from LocalDriftColors when it is
 * composed, and the spinner and meter also read animation switches from LocalDriftAnim. The meter
 * can optionally be adjusted by tap, drag or an accessibility action through a callback, and
 * otherwise only displays the value it is given. The pieces share no state beyond those
 * composition locals.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import io.github.quarenia.drift.data.LocalDriftAnim
import io.github.quarenia.drift.ui.theme.DriftTheme
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.infoSerif
import io.github.quarenia.drift.ui.theme.jetBrainsMono
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Frames play in list order, and the index wraps by the list's size, so frames can be added or
 * removed without other changes.
 */
private val SPINNER_FRAMES = listOf("\\", "|", "/", "-")
private const val SPINNER_INTERVAL_MS = 120L

@Composable
fun AsciiSpinner(
    active: Boolean,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 13.sp,
    boxed: Boolean = false,
    boxSize: Dp = 27.dp,
) {
    val c = LocalDriftColors.current
    val anim = LocalDriftAnim.current
    var frame by remember { mutableIntStateOf(0) }
    // The effect restarts whenever active or anim.spinner changes; if either is false it ends at
    // once, and frame keeps its last value, so the next run resumes from there.
    LaunchedEffect(active, anim.spinner) {
        if (active && anim.spinner) {
            while (true) {
                delay(SPINNER_INTERVAL_MS)
                // With four frames, frame 3 becomes (3 + 1) % 4 = 0, so the sequence loops every
                // 480 ms.
                frame = (frame + 1) % SPINNER_FRAMES.size
            }
        }
    }
    // When inactive, a static dot is shown whatever frame holds.
    val ch = if (active) SPINNER_FRAMES[frame % SPINNER_FRAMES.size] else "•"
    val fg = if (active) c.greenBright else c.greenFaint
    // One lambda serves both layout branches, so the text styling is defined in a single place.
    val glyph = @Composable {
        Text(ch, color = fg, fontSize = fontSize, fontFamily = jetBrainsMono, textAlign = TextAlign.Center)
    }
    if (boxed) {
        Box(
            modifier
                .size(boxSize)
                .border(1.dp, if (active) c.greenLine else c.greenFaint, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.Center,
        ) {
            glyph()
        }
    } else {
        Box(modifier, contentAlignment = Alignment.Center) { glyph() }
    }
}

/*
* Volume meter. If [onValueChange] is non-null, tapping or dragging along the
* bar reports the new level through it. When null it just mirrors [value].
*/
@Composable
fun VuMeter(
    value: Float,             // 0f..1f
    active: Boolean,
    modifier: Modifier = Modifier,
    segments: Int = 14,
    height: Dp = 18.dp,
    onValueChange: ((Float) -> Unit)? = null,
    label: String = "Volume",
) {
    val c = LocalDriftColors.current
    val anim = LocalDriftAnim.current
    // Example with 14 segments: a value of 0.5 lights 7 segments, and 0.96 gives 13.44, which
    // rounds to 13; values outside 0..1 are clamped first.
    val lit = (value.coerceIn(0f, 1f) * segments).roundToInt()
    // The transition sweeps 0 to 1 and back over 1000 ms, so flicker exceeds 0.5 for one
    // continuous 500 ms stretch of each cycle; the transition runs even when flickering is
    // switched off.
    val flicker by rememberInfiniteTransition(label = "vu")
        .animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse),
            label = "vuFlicker",
        )
    val flickerDim = active && anim.vuFlicker && flicker > 0.5f
    BoxWithConstraints(modifier.fillMaxWidth().height(height)) {
        val density = LocalDensity.current
        // The width in pixels turns a pointer's x offset into a fraction of the bar.
        val widthPx = density.run { maxWidth.toPx() }
        // The gesture handlers start once, so they read the latest width and callback through these.
        val currentWidthPx by rememberUpdatedState(widthPx)
        val currentOnValueChange by rememberUpdatedState(onValueChange)
        // Semantics and gestures are attached only when a callback exists; otherwise the meter
        // adds nothing and stays display-only.
        val gesture = if (onValueChange != null) {
            Modifier
                .semantics {
                    contentDescription = label
                    stateDescription = "${(value.coerceIn(0f, 1f) * 100f).roundToInt()}%"
                    // Range info plus a progress action make the meter adjustable
                    // by screen readers.
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(value.coerceIn(0f, 1f), 0f..1f)
                    // Screen-reader, tap and drag inputs all clamp to 0.05..1, so the callback
                    // never receives a level below 0.05, even though the displayed value may be 0.
                    setProgress { target ->
                        onValueChange(target.coerceIn(0.05f, 1f)); true
                    }
                }
                .pointerInput(Unit) {
                    // Example on a 300 px bar: a tap at x = 150 reports 0.5, a tap at x = 5 gives
                    // about 0.017, which is raised to 0.05, and a drag past the right edge reports
                    // 1.
                    detectTapGestures { off -> currentOnValueChange?.invoke((off.x / currentWidthPx).coerceIn(0.05f, 1f)) }
                }
                .pointerInput(Unit) {
                    detectHorizontalDragGestures { change, _ ->
                        currentOnValueChange?.invoke((change.position.x / currentWidthPx).coerceIn(0.05f, 1f))
                    }
                }
        } else Modifier
        Row(
            Modifier.fillMaxSize().then(gesture),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            for (i in 0 until segments) {
                val on = i < lit
                // isTop marks the highest lit segment; when lit is 0 it compares against -1, so no
                // segment matches.
                val isTop = i == lit - 1
                val base = if (active) c.greenBright else c.greenDim
                // Lit segments are fully opaque when active and 0.72 when inactive; unlit segments
                // take vuOff at 0.5 regardless.
                var alpha = if (on) if (active) 1f else 0.72f else 0.5f
                // Only the top lit segment dims, to 0.4, during the flicker phase, and only when
                // active with flicker enabled.
                if (on && isTop && flickerDim) alpha = 0.4f
                val color = if (on) base.copy(alpha = alpha) else c.vuOff.copy(alpha = 0.5f)
                // weight(1f) splits the width left after the 3 dp gaps evenly across all segments.
                Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(1.dp)).background(color))
            }
        }
    }
}

@Composable
fun InfoButton(onClick: () -> Unit, modifier: Modifier = Modifier, label: String = "Info") {
    val c = LocalDriftColors.current
    Box(
        modifier
            .size(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, c.greenLine, RoundedCornerShape(3.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .clearAndSetSemantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Text("i", color = c.greenMid, fontSize = 13.sp, fontFamily = infoSerif, fontStyle = FontStyle.Italic)
    }
}

@Composable
fun Badge(text: String, active: Boolean, modifier: Modifier = Modifier) {
    val c = LocalDriftColors.current
    // active switches both the border and the text color; the padding comes after the border, so
    // the space sits inside the outline.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, if (active) c.greenLine else c.greenFaint, RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color = if (active) c.greenMid else c.greenFaint,
        fontSize = 9.5.sp,
        fontFamily = jetBrainsMono,
        letterSpacing = 1.5.sp,
    )
}

/**
 * The preview applies the theme around empty content.
 */
@Preview(name = "Cockpit atoms", widthDp = 400, heightDp = 600)
@Composable
private fun AtomsPreview() = DriftTheme {
}
