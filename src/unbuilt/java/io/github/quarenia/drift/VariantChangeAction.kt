/*
 * Takes a chosen variant id and passes it to setVariant, together with the variant map and
 * controller state. It does this only if the sound was playable when the action was built.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.session.MediaController
import io.github.quarenia.drift.data.Sound

internal class VariantChangeAction(
    private val playable: Boolean,
    private val sound: Sound,
    private val variantIds: SnapshotStateMap<String, String>,
    private val controller: MutableState<MediaController?>,
) : (String) -> Unit {
    override fun invoke(variant: String) {
        if (playable) setVariant(variantIds, controller, sound, variant)
    }
}
