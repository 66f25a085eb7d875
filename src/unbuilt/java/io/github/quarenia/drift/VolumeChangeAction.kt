/*
 * Forwards a new volume to setVolume along with the volume map and controller state. The volume is
 * ignored when the action was built for an unplayable sound.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.session.MediaController
import io.github.quarenia.drift.data.Sound

internal class VolumeChangeAction(
    private val playable: Boolean,
    private val sound: Sound,
    private val volumes: SnapshotStateMap<String, Float>,
    private val controller: MutableState<MediaController?>,
) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        if (playable) setVolume(volumes, controller, sound, volume)
    }
}
