/*
 * Copies the session extras pushed to the media controller into Compose state. The timer, output
 * mode and mute flag are copied here, and applyActiveLayers fills in the per-layer active, volume
 * and variant data.
 */
package io.github.quarenia.drift

import android.os.Bundle
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.session.MediaController
import io.github.quarenia.drift.data.OutputMode

internal class ControllerExtrasListener(
    private val timerRemainingMs: MutableState<Long>,
    private val outputMode: MutableState<OutputMode>,
    private val muted: MutableState<Boolean>,
    private val activeIds: SnapshotStateList<String>,
    private val volumes: SnapshotStateMap<String, Float>,
    private val variantIds: SnapshotStateMap<String, String>,
) : MediaController.Listener {
    override fun onExtrasChanged(
        controller: MediaController,
        extras: Bundle,
    ) {
        // A missing timer key reads as -1 rather than 0.
        timerRemainingMs.value = extras.getLong("timerRemainingMs", -1L)
        outputMode.value = OutputMode.fromName(extras.getString("outputMode"))
        // A missing mute flag reads as unmuted.
        muted.value = extras.getBoolean("muted", false)
        applyActiveLayers(activeIds, volumes, variantIds, extras)
    }
}
