/*
 * The fixed panels of the mixer screen: the app header, playback status, sleep timer, output
 * choice and presets. Each draws from its parameters and sends taps back through callbacks. The
 * only state here is SleepPanel's once-a-second clock for the countdown. StatusPanel, SleepPanel
 * and OutputPanel sit in the private `Panel` card; Header and PresetsSection do not.
 */
package io.github.quarenia.drift.ui.mixer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.Preset
import io.github.quarenia.drift.ui.cockpit.AsciiSpinner
import io.github.quarenia.drift.ui.cockpit.Heading
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.jetBrainsMono
import io.github.quarenia.drift.ui.theme.shareTechMono
import kotlinx.coroutines.delay

/** The cockpit card the panels sit in, with a small heading. */
@Composable
private fun Panel(title: String, modifier: Modifier, content: @Composable () -> Unit) {
    val c = LocalDriftColors.current
    // The clip comes before the background so the fill takes the rounded 9 dp shape. The border
    // uses the same radius, and the padding sits inside the border.
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(c.cardBg)
            .border(1.dp, c.cardLine, RoundedCornerShape(9.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Heading(title)
        content()
    }
}

/** The app title and the menu button. */
@Composable
fun Header(onMenuOpen: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalDriftColors.current
    Row(modifier.fillMaxWidth().padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("DRIFT", Modifier.weight(1f), color = c.greenBright, fontSize = 22.sp, fontFamily = shareTechMono, letterSpacing = 6.sp)
        PresetChip(label = "≡ MENU", onClick = onMenuOpen)
    }
}

/** What plays now, with play/pause (which mutes) and stop-all. */
@Composable
fun StatusPanel(
    activeCount: Int,
    playing: Boolean,
    muted: Boolean,
    hasAudio: Boolean,
    onPlayPause: () -> Unit,
    onStopAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalDriftColors.current
    Panel("STATUS", modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsciiSpinner(active = playing, boxed = true)
            Spacer(Modifier.width(10.dp))
            // Playing takes precedence over muted; neither state reads STARTING.
            val state = when {
                playing -> "PLAYING"
                muted -> "MUTED"
                else -> "STARTING"
            }
            // With zero layers the panel reads IDLE whatever the state. Otherwise 1 layer playing
            // gives "PLAYING · 1 LAYER" and 2 layers muted give "MUTED · 2 LAYERS". The screen
            // tests look for these exact strings.
            val status = if (activeCount == 0) "IDLE"
                else "$state · $activeCount LAYER${if (activeCount == 1) "" else "S"}"
            Text(status, Modifier.weight(1f), color = c.textDim, fontSize = 12.sp, fontFamily = jetBrainsMono)
            // The label follows `muted`, not `playing`: a muted mix reads PLAY. Both chips are
            // disabled while `hasAudio` is false.
            PresetChip(label = if (muted) "PLAY" else "PAUSE", onClick = onPlayPause, enabled = hasAudio)
            Spacer(Modifier.width(8.dp))
            PresetChip(label = "STOP ALL", onClick = onStopAll, enabled = hasAudio)
        }
    }
}

/** Sleep timer: pick a length, or see the time left and cancel. */
@Composable
fun SleepPanel(
    timerEndsAt: Long,
    hasAudio: Boolean,
    onSet: (Int) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalDriftColors.current
    // `now` is the clock the countdown reads, seeded at first composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever `timerEndsAt` changes. While a timer is set (-1 means none), it
    // refreshes `now` once a second. The loop ends when the key changes or the panel leaves
    // composition.
    LaunchedEffect(timerEndsAt) {
        while (timerEndsAt != -1L) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    Panel("SLEEP TIMER", modifier) {
        if (timerEndsAt != -1L) {
            // Whole seconds left, never negative once the end has passed. For example 900 500 ms
            // gives 900 s, shown as "15:00 LEFT", and 65 s gives "1:05". Minutes are not capped at
            // 59, so a 90-minute timer starts at "90:00".
            val left = ((timerEndsAt - now) / 1000).coerceAtLeast(0)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "%d:%02d LEFT".format(left / 60, left % 60), Modifier.weight(1f),
                    color = c.greenBright, fontSize = 13.sp, fontFamily = jetBrainsMono,
                )
                PresetChip(label = "CANCEL", onClick = onCancel)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Four fixed lengths, passed to `onSet` in minutes; the chips are disabled without
                // audio.
                listOf(15, 30, 60, 90).forEach { minutes ->
                    PresetChip(label = "${minutes}M", onClick = { onSet(minutes) }, enabled = hasAudio)
                }
            }
        }
    }
}

/** Where the mix plays; the choice sets the playback EQ. */
@Composable
fun OutputPanel(mode: OutputMode, onPick: (OutputMode) -> Unit, modifier: Modifier = Modifier) {
    Panel("OUTPUT", modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per OutputMode; the one equal to `mode` is marked selected.
            OutputMode.entries.forEach {
                PresetChip(label = it.label, onClick = { onPick(it) }, selected = it == mode)
            }
        }
    }
}

/** Built-in and saved presets: tap loads one, ✕ deletes a saved one, and the current mix can be saved. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PresetsSection(
    builtIn: List<Preset>,
    user: List<Preset>,
    connected: Boolean,
    hasAudio: Boolean,
    onLoad: (Preset) -> Unit,
    onSave: () -> Unit,
    onDelete: (Preset) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Built-in presets show in upper case, while saved ones keep their name as typed. Loading
        // either is allowed only while `connected`.
        builtIn.forEach { PresetChip(label = it.name.uppercase(), onClick = { onLoad(it) }, enabled = connected) }
        user.forEach { preset ->
            Row {
                PresetChip(label = preset.name, onClick = { onLoad(preset) }, enabled = connected)
                // Only saved presets get a ✕ chip, and it has no enabled flag, so deletion also
                // works while disconnected.
                PresetChip(label = "✕", onClick = { onDelete(preset) })
            }
        }
        // Saving is offered only while there is audio; it is drawn as the amber accent chip.
        PresetChip(label = "+ SAVE MIX", onClick = onSave, enabled = hasAudio, accent = true)
    }
}
