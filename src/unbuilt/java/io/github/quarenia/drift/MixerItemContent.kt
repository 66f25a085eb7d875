/*
 * Renders built-in Sound i as a MixerScreenSoundCard in a lazy list, with a one-based index and an
 * entry delay derived from i; the controller, state, UriHandler and Context pass through
 * unchanged.
 */
package io.github.quarenia.drift

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import io.github.quarenia.drift.data.Sound
import io.github.quarenia.drift.ui.mixer.MixerController

internal class MixerItemContent(
    private val items: List<*>,
    private val mixer: MixerController,
    private val flippedLayerIdState: MutableState<*>,
    private val builtInTrimsState: State<*>,
    private val uriHandler: UriHandler,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if items[i] is not a Sound.
        val sound = items[i] as Sound
        // Delay works out as 150 at i = 0, 255 at i = 3, and 430 from i = 8 on.
        MixerScreenSoundCard(
            mixer = mixer,
            flippedLayerIdState = flippedLayerIdState,
            builtInTrimsState = builtInTrimsState,
            uriHandler = uriHandler,
            context = context,
            sound = sound,
            index = i + 1,
            // staggered entry: grows per item, capped after the ninth
            delay = minOf(i, 8) * 35 + 150,
        )
    }
}
