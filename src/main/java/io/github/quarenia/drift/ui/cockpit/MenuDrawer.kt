/*
 * Draws the side menu as a dimmed full-screen scrim with a 320 dp scrolling column on its left.
 * The local `view` state picks what the column shows: the root list, the user's sounds, settings,
 * about or credits. Root chips only change `view`. Sound rows pass trim, rename and delete back to
 * the caller, and the settings page writes straight to `SettingsStore`. Theme picks go out through
 * `onPickTheme`. The remember keyed on `open` is dropped and rebuilt at each open or close, so
 * every opening starts on the root.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.data.DriftAnim
import io.github.quarenia.drift.data.SettingsStore
import io.github.quarenia.drift.data.ThemeAuto
import io.github.quarenia.drift.ui.AboutContent
import io.github.quarenia.drift.ui.CreditsContent
import io.github.quarenia.drift.ui.mixer.PresetChip
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.ThemePreset
import io.github.quarenia.drift.ui.theme.jetBrainsMono
import io.github.quarenia.drift.ui.theme.shareTechMono

/**
 * The side menu over the mixer: a root list leading to the user's sounds, settings, about and
 * credits. A tap outside closes it; ← goes back to the root.
 */
@Composable
fun MenuDrawer(
    open: Boolean,
    theme: ThemePreset,
    shownTheme: ThemePreset,
    settings: SettingsStore,
    onPickTheme: (ThemePreset) -> Unit,
    onClose: () -> Unit,
    customSounds: List<CustomSound>,
    onImportCustom: () -> Unit,
    onTrimCustom: (CustomSound, Float) -> Unit,
    onRenameCustom: (CustomSound) -> Unit,
    onDeleteCustom: (CustomSound) -> Unit,
    onSuggestSound: () -> Unit,
) {
    // Keyed on open, so the menu always opens at its root.
    var view by remember(open) { mutableStateOf(MenuView.ROOT) }
    // The early return sits after the keyed remember so that the key still sees every change of
    // `open`. A closed menu emits nothing at all, not even the scrim.
    if (!open) return
    val c = LocalDriftColors.current
    // The scrim covers the whole screen at 50% black and calls `onClose` on any tap that reaches
    // it. The null indication means no ripple is drawn.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClose),
    ) {
        // The panel's empty clickable takes taps inside the menu so they never reach the scrim's
        // `onClose`. Scrolling comes before padding, so the padding scrolls with the content.
        Column(
            Modifier.fillMaxHeight().width(320.dp).background(c.bg)
                .clickable(remember { MutableInteractionSource() }, null) {}
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back chip exists only on sub-pages and always returns to the root, not to
                // the previous page.
                if (view != MenuView.ROOT) {
                    PresetChip(label = "←", onClick = { view = MenuView.ROOT })
                    Spacer(Modifier.width(10.dp))
                }
                // The weight pushes the ✕ chip to the far edge whatever the title's length.
                Text(view.title, Modifier.weight(1f), color = c.greenBright, fontSize = 16.sp,
                    fontFamily = shareTechMono, letterSpacing = 3.sp)
                PresetChip(label = "✕", onClick = onClose)
            }
            when (view) {
                // The root offers these four pages in this order. ROOT is not listed, so the root
                // cannot open itself. A tap only sets `view`, which recomposes the column with
                // that page.
                MenuView.ROOT -> listOf(MenuView.SOUNDS, MenuView.SETTINGS, MenuView.ABOUT, MenuView.CREDITS).forEach {
                    PresetChip(label = it.title, onClick = { view = it }, modifier = Modifier.fillMaxWidth())
                }
                MenuView.SOUNDS -> {
                    // The empty-list note appears in addition to the import and suggest chips,
                    // which are shown in every case.
                    if (customSounds.isEmpty()) {
                        Text("No sounds of your own yet.", color = c.textDim, fontSize = 12.sp, fontFamily = jetBrainsMono)
                    }
                    // Each row sends its own sound back through the callbacks, so the caller knows
                    // which sound to change.
                    customSounds.forEach { CustomSoundRow(it, onTrimCustom, onRenameCustom, onDeleteCustom) }
                    PresetChip(label = "+ IMPORT", onClick = onImportCustom, accent = true, modifier = Modifier.fillMaxWidth())
                    PresetChip(label = "SUGGEST A SOUND", onClick = onSuggestSound, modifier = Modifier.fillMaxWidth())
                }
                MenuView.ABOUT -> AboutContent()
                MenuView.CREDITS -> CreditsContent()
                // Both the picked and the shown theme are passed so the settings page can mark a
                // preset that is on screen but not picked.
                MenuView.SETTINGS -> SettingsContent(theme, shownTheme, settings, onPickTheme)
            }
        }
    }
}

/**
 * Shows one user sound with its current trim, formatted with a sign and one decimal: 1.5 gives
 * "+1.5 dB", -3 gives "-3.0 dB". The − and + chips pass `trimDb` minus or plus `TRIM_STEP_DB` to
 * `onTrim`. This row neither clamps nor stores the new value; the caller decides what to keep.
 */
@Composable
private fun CustomSoundRow(
    sound: CustomSound,
    onTrim: (CustomSound, Float) -> Unit,
    onRename: (CustomSound) -> Unit,
    onDelete: (CustomSound) -> Unit,
) {
    val c = LocalDriftColors.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(sound.name, color = c.greenMid, fontSize = 13.sp, fontFamily = jetBrainsMono)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("%+.1f dB".format(sound.trimDb), color = c.textDim, fontSize = 11.sp, fontFamily = jetBrainsMono)
            PresetChip(label = "−", onClick = { onTrim(sound, sound.trimDb - CustomSound.TRIM_STEP_DB) })
            PresetChip(label = "+", onClick = { onTrim(sound, sound.trimDb + CustomSound.TRIM_STEP_DB) })
            PresetChip(label = "RENAME", onClick = { onRename(sound) })
            PresetChip(label = "DELETE", onClick = { onDelete(sound) })
        }
    }
}

/**
 * Formats a minute of the day as HH:MM: 90 gives "01:30" and 1410 gives "23:30". It expects
 * 0..1439; a larger value would print hours past 23.
 */
private fun clock(minute: Int) = "%02d:%02d".format(minute / 60, minute % 60)

/**
 * Emits its items straight into the menu's Column, with no wrapper, so they share its 12 dp
 * spacing. There are three groups: theme list, day/night rule and animation.
 */
@Composable
private fun SettingsContent(
    theme: ThemePreset,
    shownTheme: ThemePreset,
    settings: SettingsStore,
    onPickTheme: (ThemePreset) -> Unit,
) {
    val c = LocalDriftColors.current
    Heading("THEME")
    ThemePreset.entries.forEach { preset ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(14.dp).clip(RoundedCornerShape(3.dp)).background(preset.swatch))
            Spacer(Modifier.width(10.dp))
            // The " (SHOWN)" suffix marks the preset on screen when it differs from the pick, for
            // example DAYLIGHT shown by day while a dark preset is picked. `selected` always marks
            // the pick itself.
            PresetChip(
                label = preset.label + if (preset == shownTheme && preset != theme) " (SHOWN)" else "",
                onClick = { onPickTheme(preset) },
                selected = preset == theme,
                modifier = Modifier.weight(1f),
            )
        }
    }
    Heading("DAY / NIGHT")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per ThemeAuto entry, labelled by its enum name. A tap stores the rule through
        // `settings`, and the selected chip is whichever matches `settings.themeAuto`.
        ThemeAuto.entries.forEach {
            PresetChip(label = it.name, onClick = { settings.updateThemeAuto(it) }, selected = it == settings.themeAuto)
        }
    }
    // The time rows appear only under the SCHEDULE rule.
    if (settings.themeAuto == ThemeAuto.SCHEDULE) {
        val step = 30
        // Wraps within one day. Adding 1440 before the modulo keeps a step back past midnight
        // positive: 0 − 30 → 1410 (23:30), and 1410 + 30 → 0 (00:00). This holds while `by` is
        // within ±1440.
        fun shift(minute: Int, by: Int) = (minute + by + 1440) % 1440
        // Each pair is a row label and whether that row edits the day start (true) or the night
        // start (false).
        listOf("DAY FROM" to true, "NIGHT FROM" to false).forEach { (label, day) ->
            val minute = if (day) settings.dayStartMin else settings.nightStartMin
            // `updateSchedule` takes both bounds, so `set` passes the unchanged one alongside the
            // new one.
            fun set(m: Int) = if (day) settings.updateSchedule(m, settings.nightStartMin)
                else settings.updateSchedule(settings.dayStartMin, m)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$label ${clock(minute)}", Modifier.weight(1f), color = c.textDim, fontSize = 12.sp, fontFamily = jetBrainsMono)
                PresetChip(label = "−", onClick = { set(shift(minute, -step)) })
                PresetChip(label = "+", onClick = { set(shift(minute, step)) })
            }
        }
    }
    Heading("ANIMATION")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DriftAnim.entries.forEach {
            PresetChip(label = it.label, onClick = { settings.updateAnim(it) }, selected = it == settings.anim)
        }
    }
}
