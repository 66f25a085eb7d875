/*
 * Types text out one character at a time and shows it in a collapsible strip with a blinking block
 * cursor. rememberTypewriter runs a coroutine that advances a character counter and returns the
 * visible prefix plus a done flag. InfoStrip passes its open flag and text to the typewriter and
 * places the prefix inside an expand-and-fade container. The cursor stays visible until the typing
 * is done.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.quarenia.drift.ui.theme.DriftTheme
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.jetBrainsMono

import kotlinx.coroutines.delay

/**
 * Reveals [full] one character at a time while [active]; stays empty when
 * inactive. Restarts whenever [full] or [active] changes.
 */
@Composable
fun rememberTypewriter(
    full: String,
    active: Boolean,
    cps: Int = 150,
): TypewriterState {
    // Keyed on full, so a new string starts with a fresh counter. The effect below resets this to
    // 0 once it runs.
    var len by remember(full) { mutableIntStateOf(if (active) full.length else 0) }
    // A change of either key cancels the running loop mid-delay before a new one starts, so only
    // the latest run writes len.
    LaunchedEffect(full, active) {
        len = 0
        if (active) {
            // At 150 cps this is 1000 / 150 = 6 ms per character. Above 1000 cps the division
            // gives 0, which is raised to 1 ms.
            val interval = (1000L / cps).coerceAtLeast(1L)
            for (i in full.indices) {
                delay(interval)
                len = i + 1
            }
        }
    }
    // The clamp keeps take() within range. For an empty string, shown is 0 and done is true at
    // once.
    val shown = len.coerceIn(0, full.length)
    // When inactive with non-empty text, the result is empty with done false.
    return TypewriterState(full.take(shown), shown >= full.length)
}

/** Blinking green block cursor (~1s cycle). */
@Composable
fun Cursor(show: Boolean = true) {
    val c = LocalDriftColors.current
    // Rises linearly from 0 to 1 over 1000 ms, then jumps back to 0.
    val blink by rememberInfiniteTransition(label = "cursor").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "blink",
    )
    // A transparent glyph still takes up its width, so the row does not shift while blinking.
    Text(
        "█", // █
        color = if (show && blink < 0.5f) c.greenBright else Color.Transparent,
        fontSize = 10.5.sp,
        fontFamily = jetBrainsMono,
    )
}

/**
 * Strip that types out [text] below a thin divider. Expands and fades in when
 * [open] is true, shrinks and fades out otherwise.
 */
@Composable
fun InfoStrip(open: Boolean, text: String, modifier: Modifier = Modifier) {
    val c = LocalDriftColors.current
    // At 130 cps the typewriter waits 1000 / 130 = 7 ms per character.
    val tw = rememberTypewriter(text, open, cps = 130)

    // Closing also makes the typewriter reset to empty text while the exit animation plays.
    AnimatedVisibility(
        visible = open,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
        modifier = modifier,
    ) {
        Column(Modifier.padding(top = 12.dp)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.cardLine)) // divider
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                Text(
                    tw.text,
                    color = c.textDim,
                    fontSize = 10.5.sp,
                    fontFamily = jetBrainsMono,
                    lineHeight = 16.sp,
                )
                // Once the typing finishes, the cursor is hidden.
                Cursor(!tw.done)
            }
        }
    }
}

@Preview(widthDp = 412, heightDp = 110, showBackground = true)
@Composable
private fun InfoStripPreview() = DriftTheme {
    InfoStrip(
        open = true,
        text = "Mission update — constant-rate present. Alarm to the phone speaker, mission " +
            "locked until you finish. No time check — works fully offline.",
    )
}
