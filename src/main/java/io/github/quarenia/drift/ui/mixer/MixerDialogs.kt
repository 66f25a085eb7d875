/*
 * Three themed confirmation dialogs built on Material 3 AlertDialog, sharing one look: the theme's
 * bg as container colour, a monospaced letter-spaced title and a faint CANCEL button. Each dialog
 * holds only its own form state and reports the outcome through callbacks. None of them closes
 * itself: the caller shows a dialog by composing it and must stop composing it after onConfirm or
 * onDismiss. Back presses and taps outside go to onDismiss.
 */
package io.github.quarenia.drift.ui.mixer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quarenia.drift.ui.theme.jetBrainsMono
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.shareTechMono

/** Single-line name prompt with a configurable title and confirm label. */
@Composable
fun NameDialog(
    title: String,
    placeholder: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    initial: String = "",
) {
    val colors = LocalDriftColors.current
    // Because remember has no key, initial only seeds the field on first composition; a later
    // change to initial does not overwrite what the user has typed.
    var name by remember { mutableStateOf(initial) }
    // The confirm button passes the text exactly as typed, with no trimming or emptiness check, so
    // an empty or blank string can reach onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) { Text(confirmLabel, color = colors.greenBright) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", color = colors.greenFaint) }
        },
        title = {
            Text(
                title,
                color = colors.greenBright,
                fontSize = 14.sp,
                fontFamily = shareTechMono,
                letterSpacing = 2.sp,
            )
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = { Text(placeholder, color = colors.greenFaint) },
                singleLine = true,
            )
        },
        containerColor = colors.bg,
    )
}

/** Name + auto-split confirm for importing one or more audio files. */
@Composable
fun ImportDialog(
    defaultName: String,
    fileCount: Int,
    onConfirm: (name: String, autoSplit: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalDriftColors.current
    // Both fields start from their defaults when the dialog first enters composition and are lost
    // when it leaves: defaultName for the name and auto-split switched on.
    var name by remember { mutableStateOf(defaultName) }
    var autoSplit by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name, autoSplit) }) {
                Text("IMPORT", color = colors.greenBright)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", color = colors.greenFaint) }
        },
        title = {
            Text(
                "IMPORT SOUND",
                color = colors.greenBright,
                fontSize = 14.sp,
                fontFamily = shareTechMono,
                letterSpacing = 2.sp,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The crossfade note shows only when several files are being imported. A fileCount
                // of 1, 0 or a negative value hides it. For example, 3 gives "3 files → one
                // sound…".
                if (fileCount > 1) {
                    Text(
                        "$fileCount files → one sound, crossfading between them.",
                        color = colors.greenFaint,
                        fontSize = 11.sp,
                        fontFamily = jetBrainsMono,
                    )
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { Text("Sound name", color = colors.greenFaint) },
                    singleLine = true,
                )
                // The label column takes all remaining width through weight(1f), which pushes the
                // switch to the row's right edge and lets long description text wrap instead of
                // squeezing it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "AUTO-SPLIT",
                            color = colors.greenMid,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = jetBrainsMono,
                        )
                        // The description is chosen from autoSplit on every recomposition, so
                        // flipping the switch swaps the explanation at once. The 90s and ~45s
                        // figures are display text only; this dialog passes just the boolean on.
                        Text(
                            if (autoSplit)
                                "Files over 90s are cut into ~45s parts that crossfade, hiding the loop point."
                            else "Each file plays as one long loop.",
                            color = colors.greenFaint,
                            fontSize = 10.sp,
                            fontFamily = jetBrainsMono,
                            lineHeight = 14.sp,
                        )
                    }
                    // Keeps a fixed 12dp gap so wrapped description text never touches the switch.
                    Spacer(Modifier.width(12.dp))
                    // Checked uses a bright track with a dark thumb and unchecked a dim thumb on
                    // the card background, so the two states stay distinct in the green palette.
                    Switch(
                        checked = autoSplit,
                        onCheckedChange = { autoSplit = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.bg,
                            checkedTrackColor = colors.greenBright,
                            checkedBorderColor = colors.greenBright,
                            uncheckedThumbColor = colors.greenDim,
                            uncheckedTrackColor = colors.cardBg,
                            uncheckedBorderColor = colors.cardLine,
                        ),
                    )
                }
            }
        },
        containerColor = colors.bg,
    )
}

/**
 * Destructive confirmation that takes no input: the title and confirm label use the theme's red,
 * and confirming calls onConfirm with no arguments, so the caller must already know which sound is
 * meant.
 */
@Composable
fun DeleteSoundDialog(
    name: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalDriftColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("DELETE", color = colors.red) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", color = colors.greenFaint) }
        },
        title = {
            Text(
                "DELETE SOUND",
                color = colors.red,
                fontSize = 14.sp,
                fontFamily = shareTechMono,
                letterSpacing = 2.sp,
            )
        },
        text = {
            Text(
                "Remove \"$name\" and its copied audio from Drift? Presets using it will skip it.",
                color = colors.textDim,
                fontSize = 12.sp,
                fontFamily = jetBrainsMono,
            )
        },
        containerColor = colors.bg,
    )
}
