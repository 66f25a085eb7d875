/*
 * Click action for a layer card's toggle. If the sound was playable when the action was built, a
 * click calls toggle with the shared volume and variant maps and the controller state. Otherwise
 * the click does nothing.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.session.MediaController
import io.github.quarenia.drift.data.Sound

internal class ToggleClickAction(
    private val playable: Boolean,
    private val sound: Sound,
    private val volumes: SnapshotStateMap<String, Float>,
    private val variantIds: SnapshotStateMap<String, String>,
    private val controller: MutableState<MediaController?>,
) : () -> Unit {
    override fun invoke() {
        if (playable) toggle(volumes, variantIds, controller, sound)
    }
}
