package io.github.quarenia.drift.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.github.quarenia.drift.audio.mix.MixEngine
import kotlin.random.Random

/**
 * A [LayerPlayback] over its own ExoPlayer, for sounds the mix engine can't take (imports). The
 * segments loop in order; a frequency variant leaves a random silence after each one.
 */
internal class ExoLayerPlayback(context: Context, override val source: FileSoundSource) : LayerPlayback {
    private val voicing = VoicingAudioProcessor().apply { gainTrim = source.gainTrim }
    private val player = ExoPlayer.Builder(context, VoicingRenderersFactory(context, voicing)).build()
    private val handler = Handler(Looper.getMainLooper())
    private var wantPlay = false
    private var volume = 0f
    private val resume = Runnable { if (wantPlay) player.play() }

    init {
        player.setMediaItems(source.segments.map { seg ->
            MediaItem.Builder().setUri(seg.uri).setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(seg.startMs)
                    .setEndPositionMs(seg.endMs ?: C.TIME_END_OF_SOURCE)
                    .build(),
            ).build()
        })
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                    reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) return
                val gap = MixEngine.gapOf(source)?.takeIf { it.maxMs > 0 } ?: return
                player.pause()
                handler.postDelayed(resume, Random.nextLong(gap.minMs, gap.maxMs + 1))
            }
        })
        player.prepare()
    }

    override fun start(play: Boolean, volume: Float, master: Float) {
        setVolume(volume, master)
        setPlaying(play)
    }

    override fun setPlaying(play: Boolean) {
        wantPlay = play
        handler.removeCallbacks(resume)
        player.playWhenReady = play
    }

    override fun setVolume(volume: Float, master: Float) {
        this.volume = volume * master
        player.volume = this.volume
    }

    override fun setEqEnabled(enabled: Boolean) { voicing.eqEnabled = enabled }

    override fun setGainTrim(gainLinear: Float) { voicing.gainTrim = gainLinear }

    /** The gap is read after each segment, so the new variant applies from the next one. */
    override fun onVariantChanged() {}

    override fun release() {
        handler.removeCallbacks(resume)
        player.release()
    }

    override fun releaseWithFadeOut(durationMs: Long) {
        val steps = 10
        for (i in 1..steps) {
            handler.postDelayed({ player.volume = volume * (steps - i) / steps }, durationMs * i / steps)
        }
        handler.postDelayed(::release, durationMs)
    }
}
