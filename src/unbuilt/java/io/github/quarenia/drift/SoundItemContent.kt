/*
 * Renders one lazy-list row. It looks up the sound at the given index, derives the card's state
 * from the shared snapshot collections and the playing flag, and passes those values to a
 * LayerCard along with remembered click actions. The actions hold the same snapshot maps and
 * controller state, so changes they make come back into this composable on recomposition.
 * Unplayable sounds are drawn at half opacity, and their toggle, volume and variant actions do
 * nothing, while flipping still works.
 */
package io.github.quarenia.drift

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.media3.session.MediaController
import io.github.quarenia.drift.audio.AudioFiles
import io.github.quarenia.drift.data.Sound
import io.github.quarenia.drift.ui.cockpit.LayerCard
import io.github.quarenia.drift.ui.cockpit.entrance

internal class SoundItemContent(
    private val items: List<Sound>,
    private val activeIds: SnapshotStateList<String>,
    private val volumes: SnapshotStateMap<String, Float>,
    private val playingNow: Boolean,
    private val variantIds: SnapshotStateMap<String, String>,
    private val flippedLayerId: MutableState<String?>,
    private val controller: MutableState<MediaController?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val sound = items[index]
        val playable = AudioFiles.isPlayable(sound)
        val active = sound.id in activeIds
        // Shown numbers are one-based, so index 0 displays as 1.
        val number = index + 1

        // A sound with no stored volume is shown at full volume, 1.
        val vol = volumes[sound.id] ?: 1f
        // A layer counts as playing only when it is active and the player as a whole is playing.
        val layerPlaying = active && playingNow
        val flipped = flippedLayerId.value == sound.id

        // Resolve the effective variant. Uses the snapshot state so
        // recomposition picks up changes reactively.
        val effectiveVariantId =
            if (sound.id in variantIds) variantIds[sound.id] else sound.defaultVariantId

        // Click handlers, remembered per playable state and sound.
        val onToggle = remember(playable, sound) { ToggleClickAction(playable, sound, volumes, variantIds, controller) }
        val onVolumeChange = remember(playable, sound) { VolumeChangeAction(playable, sound, volumes, controller) }
        val onVariantChange = remember(playable, sound) { VariantChangeAction(playable, sound, variantIds, controller) }
        // This is keyed only by sound, because FlipAction does not capture the playable flag.
        val onFlip = remember(sound) { FlipAction(sound, flippedLayerId) }

        // Worked entrance delays: index 3 gives 3*35+150 = 255, and any index from 8 on gives
        // 8*35+150 = 430.
        LayerCard(
            sound = sound,
            number = number,
            active = active,
            volume = vol,
            layerPlaying = layerPlaying,
            flipped = flipped,
            selectedVariantId = effectiveVariantId,
            onToggle = onToggle,
            onVolumeChange = onVolumeChange,
            onVariantChange = onVariantChange,
            onFlip = onFlip,
            // Entrance delay grows with position, capped after the first cards.
            modifier = Modifier.entrance(minOf(index, 8) * 35 + 150)
                .alpha(if (playable) 1f else 0.5f),
        )
    }
}
