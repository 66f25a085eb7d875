/*
 * Draws a bordered, clickable, centred text label used as the app's button, with text and border
 * colours chosen from its flags and the palette in force.
 */
package io.github.quarenia.drift.ui.mixer

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.jetBrainsMono

/** A bordered text button of the cockpit; [accent] draws it in amber, a disabled one faint. */
@Composable
fun PresetChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Boolean = false,
    selected: Boolean = false,
) {
    val c = LocalDriftColors.current
    // Precedence is disabled, then accent, then selected. A selected accent chip therefore gets
    // amber text, and a disabled chip is faint whatever its other flags.
    val color = when {
        !enabled -> c.greenFaint
        accent -> c.amber
        selected -> c.greenBright
        else -> c.greenMid
    }
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, if (selected) c.greenBright else if (enabled) c.greenLine else c.cardLine, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        color = color,
        fontSize = 11.sp,
        fontFamily = jetBrainsMono,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
    )
}
