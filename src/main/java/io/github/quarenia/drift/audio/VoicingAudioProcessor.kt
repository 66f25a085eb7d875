package io.github.quarenia.drift.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/**
 * Gives a player's 16-bit PCM the same voicing the mix engine applies: the layer's linear
 * [gainTrim] and, when [eqEnabled], the engine's low and high shelves.
 */
@UnstableApi
class VoicingAudioProcessor : BaseAudioProcessor() {
    @Volatile var gainTrim = 1f
    @Volatile var eqEnabled = false

    // Built for the input's rate in onConfigure, which comes before any input.
    private lateinit var lowShelf: Biquad
    private lateinit var highShelf: Biquad
    private var lowState = emptyArray<Biquad.State>()
    private var highState = emptyArray<Biquad.State>()

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        lowShelf = Biquad.lowShelf(150f, 4f, inputAudioFormat.sampleRate)
        highShelf = Biquad.highShelf(6000f, -3f, inputAudioFormat.sampleRate)
        lowState = Array(inputAudioFormat.channelCount) { Biquad.State() }
        highState = Array(inputAudioFormat.channelCount) { Biquad.State() }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val out = replaceOutputBuffer(inputBuffer.remaining())
        val channels = lowState.size
        val gain = gainTrim
        val eq = eqEnabled
        var i = 0
        while (inputBuffer.remaining() >= 2) {
            var v = inputBuffer.getShort() * gain
            if (eq) {
                val ch = i % channels
                v = highShelf.process(lowShelf.process(v, lowState[ch]), highState[ch])
            }
            out.putShort(v.coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort())
            i++
        }
        out.flip()
    }

    override fun onFlush() {
        lowState.forEach { it.reset() }
        highState.forEach { it.reset() }
    }
}
