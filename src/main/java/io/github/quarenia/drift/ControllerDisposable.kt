/*
 * Serves as the cleanup result of a Compose disposable effect around a media controller
 * connection. The listener is read through a shared ref, so dispose uses whatever the ref holds at
 * that time.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

/** Removes the listener from the [MediaController], releases its future and clears the controller state. */
internal class ControllerDisposable(
    private val listener: Ref.ObjectRef<Player.Listener?>,
    private val future: ListenableFuture<MediaController>,
    private val controller: MutableState<MediaController?>,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs before the state is cleared, while it still holds the controller. A null
        // listener or controller skips removal.
        listener.element?.let { controller.value?.removeListener(it) }
        MediaController.releaseFuture(future)
        controller.value = null
    }
}
