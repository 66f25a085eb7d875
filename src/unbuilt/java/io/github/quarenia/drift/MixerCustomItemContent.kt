/*
 * Renders custom sound i as a MixerScreenSoundCard in a lazy list: items[i] is cast to
 * CustomSound, converted with toSound() for display and also passed as customSound, while the
 * mixer, flip and trim state, UriHandler and Context go through unchanged.
 */
package io.github.quarenia.drift

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.ui.mixer.MixerController

internal class MixerCustomItemContent(
    private val items: List<*>,
    private val sounds: List<*>,
    private val mixer: MixerController,
    private val flippedLayerIdState: MutableState<*>,
    private val builtInTrimsState: State<*>,
    private val uriHandler: UriHandler,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val sound = items[i] as CustomSound
        // With sounds.size = 12, i = 0 yields index 13; delay stays a constant 155 rather than
        // growing per row.
        MixerScreenSoundCard(
            mixer = mixer,
            flippedLayerIdState = flippedLayerIdState,
            builtInTrimsState = builtInTrimsState,
            uriHandler = uriHandler,
            context = context,
            sound = sound.toSound(),
            // custom sounds are numbered after the built-in ones
            index = sounds.size + i + 1,
            delay = 155,
            customSound = sound,
        )
    }
}
