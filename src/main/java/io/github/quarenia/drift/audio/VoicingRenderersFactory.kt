/*
 * Builds the ExoPlayer audio sink so that decoded PCM passes through the given
 * VoicingAudioProcessor before it reaches the AudioTrack. The float-output and playback-params
 * flags from the player are passed through unchanged. The AudioTrack buffer length comes from a
 * size provider whose minimum and maximum are the same constant, so the buffer length cannot vary.
 */
package io.github.quarenia.drift.audio

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider

/**
 * Wraps the default renderers around an attached [VoicingAudioProcessor] and a large PCM buffer.
 * The AudioTrack's PCM buffer is fixed at 2 s.
 */
@UnstableApi
class VoicingRenderersFactory(
    context: Context,
    private val voicingProcessor: VoicingAudioProcessor,
) : DefaultRenderersFactory(context) {

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Wrapping the processor in DefaultAudioProcessorChain runs it before the chain's built-in
        // silence-skipping and speed-adjustment processors.
        return DefaultAudioSink.Builder(context)
            .setAudioProcessorChain(DefaultAudioSink.DefaultAudioProcessorChain(voicingProcessor))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioTrackBufferSizeProvider(
                DefaultAudioTrackBufferSizeProvider.Builder()
                    .setMinPcmBufferDurationUs(PCM_BUFFER_US)
                    .setMaxPcmBufferDurationUs(PCM_BUFFER_US)
                    .build(),
            )
            .build()
    }

    private companion object {
        /**
         * Microseconds, so 2,000,000 is two seconds.
         */
        const val PCM_BUFFER_US = 2_000_000
    }
}
