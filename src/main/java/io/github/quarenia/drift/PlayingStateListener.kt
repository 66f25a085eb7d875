/*
 * Copies the player's is-playing callbacks into a Compose state, so anything reading that state
 * recomposes when it changes.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PlayingStateListener(private val isPlaying: MutableState<Boolean>) : Player.Listener {
    override fun onIsPlayingChanged(
        playing: Boolean,
    ) {
        isPlaying.value = playing
    }
}
