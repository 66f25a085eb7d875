/*
 * Creates one MixerController per composition and connects it to saved presets, persisted layer
 * memory and the playback service's media session. Presets are loaded once and appended. Layer
 * memory is restored first, then saved each time its snapshot stops changing. A MediaController
 * connects asynchronously. Once connected, it becomes the mixer's session, and play state and
 * session extras flow back into the mixer through a player listener and applyExtras. On dispose
 * the listener is removed, the controller future is released and the session is cleared.
 */
package io.github.quarenia.drift.ui.mixer

import android.content.ComponentName
import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import io.github.quarenia.drift.audio.PlaybackService
import io.github.quarenia.drift.data.LayerMemoryStore
import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.PresetLayer
import io.github.quarenia.drift.data.PresetStore
import kotlinx.coroutines.flow.debounce
import java.util.concurrent.ExecutionException

internal fun MixerController.applyExtras(extras: Bundle) {
    // A missing key yields -1 here, and a missing muted key yields false.
    val timerEndsAt = extras.getLong("timerEndsAt", -1L)
    val outMode = OutputMode.fromName(extras.getString("outputMode"))
    val isMuted = extras.getBoolean("muted", false)
    // Active layers arrive as a JSON-encoded list; an unreadable value is treated as absent.
    val layers = extras.getString("activeLayers")?.let {
        runCatching { PresetStore.driftJson.decodeFromString<List<PresetLayer>>(it) }.getOrNull()
    }
    applySessionState(timerEndsAt, outMode, isMuted, layers)
}

/**
 * Creates a MixerController connected to the PlaybackService media session, loads saved presets,
 * restores and persists layer memory, and mirrors the session's state.
 */
@Composable
fun rememberMixerController(): MixerController {
    val context = LocalContext.current
    val presetStore = remember { PresetStore(context) }
    val layerMemoryStore = remember { LayerMemoryStore(context) }
    // remember keeps the same controller and stores across recompositions, so every effect below
    // works on one shared instance.
    val mixer = remember { MixerController(presetStore::save) }

    LaunchedEffect(Unit) {
        // The Unit key runs this once. += appends the loaded presets to any already present.
        mixer.userPresets += presetStore.load()
    }

    LaunchedEffect(Unit) {
        // Restoring before collection starts means the first snapshot observed already holds the
        // stored memory.
        mixer.restoreMemory(layerMemoryStore.load())
        // Debounced to limit disk writes.
        snapshotFlow { mixer.memorySnapshot() }
            .debounce(500)
            .collect { layerMemoryStore.save(it) }
    }

    DisposableEffect(Unit) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        // These stay null until the connection succeeds, so onDispose can clean up whether or not
        // it ever connected.
        var mediaController: MediaController? = null
        var listener: Player.Listener? = null
        val future = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                // The service broadcasts mixer state (active layers, timer, output mode, muted)
                // as session extras; apply it whenever it changes.
                override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
                    mixer.applyExtras(extras)
                }
            })
            .buildAsync()

        // With directExecutor the callback runs on whichever thread completes the future.
        future.addListener({
            val c = try {
                future.get()
            } catch (e: InterruptedException) {
                // Re-setting the interrupt flag keeps the interruption visible to code further up
                // the stack.
                Thread.currentThread().interrupt()
                Log.e("Drift", "MediaController connection interrupted", e)
                return@addListener
            } catch (e: ExecutionException) {
                Log.e("Drift", "MediaController connection failed", e.cause ?: e)
                return@addListener
            }
            mediaController = c
            mixer.session = MediaControllerSession(c)
            // The service may already be running; sync immediately,
            // then follow play/pause changes.
            mixer.isPlaying = c.isPlaying
            mixer.applyExtras(c.sessionExtras)
            val playerListener = object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    mixer.isPlaying = isPlaying
                }
            }
            c.addListener(playerListener)
            listener = playerListener
        }, MoreExecutors.directExecutor())

        onDispose {
            // The listener is removed only if it was actually added.
            listener?.let { mediaController?.removeListener(it) }
            // This releases the controller if it connected, or cancels a connection that is still
            // pending.
            MediaController.releaseFuture(future)
            // Clearing the session keeps the mixer from sending commands to a released controller.
            mixer.session = null
        }
    }
    return mixer
}
