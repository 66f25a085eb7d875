/*
 * Toggles which sound's layer is flipped. Tapping the flipped sound clears it, and tapping another
 * sound makes that one the only flipped layer.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.MutableState
import io.github.quarenia.drift.data.Sound

internal class FlipAction(
    private val sound: Sound,
    private val flippedLayerId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        flippedLayerId.value = if (flippedLayerId.value == sound.id) null else sound.id
    }
}
