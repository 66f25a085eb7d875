package io.github.quarenia.drift.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.data.Sound
import io.github.quarenia.drift.ui.mixer.PresetChip
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.jetBrainsMono

/**
 * One sound's channel strip: on/off, the volume meter, its variants, and, while selected, the
 * trim and (for imports) the suggest link. A tap on the card selects it.
 */
@Composable
fun LayerCard(
    sound: Sound,
    channel: Int,
    active: Boolean,
    volume: Float,
    isPlaying: Boolean,
    isSelected: Boolean,
    variant: String?,
    onToggle: () -> Unit,
    onVolume: (Float) -> Unit,
    onVariant: (String?) -> Unit,
    onClick: () -> Unit,
    trimDb: Float?,
    onTrim: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onSuggestLike: (() -> Unit)? = null,
) {
    val c = LocalDriftColors.current
    var info by remember { mutableStateOf(false) }
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(if (active) c.cardBgOn else c.cardBg)
            .border(1.dp, if (isSelected) c.greenBright else if (active) c.greenLine else c.cardLine, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsciiSpinner(active = isPlaying)
            Spacer(Modifier.width(8.dp))
            Text("CH%02d".format(channel), color = c.greenFaint, fontSize = 10.sp, fontFamily = jetBrainsMono)
            Spacer(Modifier.width(10.dp))
            Text(sound.name.uppercase(), Modifier.weight(1f), color = if (active) c.greenBright else c.greenMid,
                fontSize = 13.sp, fontFamily = jetBrainsMono)
            Badge(sound.type.name, active)
            Spacer(Modifier.width(8.dp))
            InfoButton(onClick = { info = !info }, label = "About ${sound.name}")
            Spacer(Modifier.width(8.dp))
            PresetChip(label = if (active) "ON" else "OFF", onClick = onToggle, selected = active)
        }
        VuMeter(volume, active, onValueChange = onVolume, label = "${sound.name} volume")
        if (sound.variants.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                sound.variants.forEach { v ->
                    PresetChip(label = v.label, onClick = { onVariant(v.id) }, selected = v.id == variant)
                }
            }
        }
        if (isSelected && trimDb != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("TRIM %+.1f dB".format(trimDb), Modifier.weight(1f), color = c.textDim, fontSize = 11.sp,
                    fontFamily = jetBrainsMono)
                PresetChip(label = "−", onClick = { onTrim(trimDb - CustomSound.TRIM_STEP_DB) },
                    enabled = trimDb > CustomSound.TRIM_MIN_DB)
                Spacer(Modifier.width(6.dp))
                PresetChip(label = "+", onClick = { onTrim(trimDb + CustomSound.TRIM_STEP_DB) },
                    enabled = trimDb < CustomSound.TRIM_MAX_DB)
            }
            onSuggestLike?.let { PresetChip(label = "SUGGEST A SOUND LIKE THIS", onClick = it) }
        }
        InfoStrip(info, sound.description)
    }
}
