package io.github.quarenia.drift.audio

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import io.github.quarenia.drift.audio.mix.MixEngine
import io.github.quarenia.drift.audio.mix.PcmLayer
import io.github.quarenia.drift.data.LayerMemoryStore
import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.Preset
import io.github.quarenia.drift.data.PresetLayer
import io.github.quarenia.drift.data.PresetStore
import io.github.quarenia.drift.data.SoundLibrary

/**
 * The media session the mixer screen controls. It carries out the custom commands of
 * MediaControllerSession, plays bundled sounds through the [MixEngine] and the rest through their
 * own ExoPlayer, and reports its state back as session extras and the player's isPlaying.
 */
class PlaybackService : MediaSessionService() {
    internal lateinit var session: MediaSession
    private lateinit var player: MixPlayer
    private val layers = LinkedHashMap<String, LayerPlayback>()
    private var engine: MixEngine? = null
    private val handler = Handler(Looper.getMainLooper())
    private var muted = false
    private var outputMode = OutputMode.SPEAKER
    private var timerEndsAt = -1L
    private val timerEnd = Runnable { stopAll() }

    override fun onCreate() {
        super.onCreate()
        SoundLibrary.init(this)
        player = MixPlayer()
        session = MediaSession.Builder(this, player).setCallback(SessionCallback()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    override fun onDestroy() {
        stopAll()
        engine?.release()
        session.release()
        player.release()
        super.onDestroy()
    }

    /** Carries out one custom command, then reports the new state. */
    internal fun handle(action: String, args: Bundle) {
        val id = args.getString("soundId")
        when (action.removePrefix(PREFIX)) {
            "TOGGLE_LAYER" -> if (id != null) toggle(id, args.getFloat("volume", LayerMemoryStore.DEFAULT_VOLUME), args.getString("variantId"))
            "SET_VOLUME" -> layers[id]?.let { setVolume(it, args.getFloat("volume")) }
            "SET_VARIANT" -> layers[id]?.let { setVariant(it, args.getString("variantId")) }
            "SET_TRIM" -> layers[id]?.let {
                it.source.gainTrim = args.getFloat("gain", 1f)
                it.setGainTrim(it.source.gainTrim)
            }
            "SET_TIMER" -> {
                handler.removeCallbacks(timerEnd)
                val ms = args.getLong("timerMs")
                timerEndsAt = System.currentTimeMillis() + ms
                handler.postDelayed(timerEnd, ms)
            }
            "CANCEL_TIMER" -> cancelTimer()
            "SET_OUTPUT_MODE" -> {
                outputMode = OutputMode.fromName(args.getString("outputMode"))
                layers.values.forEach { it.setEqEnabled(outputMode == OutputMode.SPEAKER) }
            }
            "SET_MUTE" -> {
                muted = args.getBoolean("muted")
                layers.values.forEach { it.setPlaying(!muted) }
            }
            "APPLY_PRESET" -> args.getString("presetJson")
                ?.let { runCatching { PresetStore.driftJson.decodeFromString(Preset.serializer(), it) }.getOrNull() }
                ?.let(::applyPreset)
        }
        publish()
    }

    private fun toggle(id: String, volume: Float, variantId: String?) {
        val playing = layers.remove(id)
        if (playing != null) playing.releaseWithFadeOut() else start(id, volume, variantId)
    }

    private fun start(id: String, volume: Float, variantId: String?) {
        val sound = SoundLibrary.byId(id) ?: return
        val source = AudioFiles.sourceFor(sound, volume, variantId)
        if (source.segments.isEmpty()) return
        val mix = if (MixEngine.isEnabled(this)) engine() else null
        launch(if (mix != null && mix.supports(source)) PcmLayer(mix, source) else ExoLayerPlayback(this, source))
    }

    private fun launch(layer: LayerPlayback) {
        layer.setEqEnabled(outputMode == OutputMode.SPEAKER)
        layer.start(!muted, layer.source.volume, MASTER)
        layers[layer.source.id] = layer
    }

    private fun applyPreset(preset: Preset) {
        val wanted = preset.layers.associateBy { it.soundId }
        layers.keys.filter { it !in wanted }.forEach { layers.remove(it)?.releaseWithFadeOut() }
        wanted.values.forEach { layer ->
            val playing = layers[layer.soundId]
            if (playing == null) {
                start(layer.soundId, layer.volume, layer.variantId)
            } else {
                setVolume(playing, layer.volume)
                setVariant(playing, layer.variantId)
            }
        }
    }

    private fun setVolume(layer: LayerPlayback, volume: Float) {
        layer.source.volume = volume
        layer.setVolume(volume, MASTER)
    }

    private fun setVariant(layer: LayerPlayback, variantId: String?) {
        layer.source.variantId = variantId
        layer.onVariantChanged()
    }

    private fun cancelTimer() {
        handler.removeCallbacks(timerEnd)
        timerEndsAt = -1L
    }

    private fun stopAll() {
        layers.values.forEach { it.release() }
        layers.clear()
        engine?.stopNow()
        cancelTimer()
        muted = false
        publish()
    }

    private fun engine(): MixEngine = engine ?: MixEngine(
        this,
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId(),
        // A sound the engine can't decode is handed to the platform player instead.
        onDecodeFailed = { id ->
            handler.post { (layers[id] as? PcmLayer)?.let { it.release(); launch(ExoLayerPlayback(this, it.source)) } }
        },
    ).also { engine = it }

    private fun publish() {
        val active = layers.map { (id, layer) -> PresetLayer(id, layer.source.variantId, layer.source.volume) }
        session.setSessionExtras(Bundle().apply {
            putString("activeLayers", PresetStore.driftJson.encodeToString(active))
            putLong("timerEndsAt", timerEndsAt)
            putString("outputMode", outputMode.name)
            putBoolean("muted", muted)
        })
        player.update()
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            COMMANDS.forEach { commands.add(SessionCommand(PREFIX + it, Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            handle(customCommand.customAction, args)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    /** The session's player: playing while a layer is active and not muted; stop ends the mix. */
    private inner class MixPlayer : SimpleBasePlayer(Looper.getMainLooper()) {
        fun update() = invalidateState()

        override fun getState(): State = State.Builder()
            .setAvailableCommands(
                Player.Commands.Builder().addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP).build(),
            )
            .setPlayWhenReady(!muted, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(if (layers.isEmpty()) Player.STATE_IDLE else Player.STATE_READY)
            .setPlaylist(
                if (layers.isEmpty()) emptyList() else listOf(
                    MediaItemData.Builder("drift").setMediaItem(
                        MediaItem.Builder().setMediaId("drift").setMediaMetadata(
                            MediaMetadata.Builder().setTitle("Drift").build(),
                        ).build(),
                    ).build(),
                ),
            )
            .build()

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            handle(PREFIX + "SET_MUTE", Bundle().apply { putBoolean("muted", !playWhenReady) })
            return Futures.immediateVoidFuture()
        }

        override fun handleStop(): ListenableFuture<*> {
            stopAll()
            return Futures.immediateVoidFuture()
        }
    }

    private companion object {
        const val PREFIX = "io.github.quarenia.drift."
        val COMMANDS = listOf(
            "TOGGLE_LAYER", "SET_VOLUME", "SET_VARIANT", "SET_TRIM", "SET_TIMER",
            "CANCEL_TIMER", "SET_OUTPUT_MODE", "SET_MUTE", "APPLY_PRESET",
        )
        const val MASTER = 1f
    }
}
