/*
 * Checks rules that need no device on the plain JVM, plus one Media3 audio rule under Robolectric.
 * The theme tests pass minutes of the day with a fixed day start and night start. The mixer test
 * wires MixerController to a Recorder session and to a list that collects each saved preset list,
 * then compares the recorded calls in order. The remaining tests run Biquad shelves to a steady
 * state, bound copyCapped, check where CustomSound.split cuts, and push 16-bit samples through
 * VoicingAudioProcessor.
 */
package io.github.quarenia.drift

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import io.github.quarenia.drift.audio.Biquad
import io.github.quarenia.drift.audio.VoicingAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import io.github.quarenia.drift.data.Catalogue
import io.github.quarenia.drift.data.CustomSegment
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.Preset
import io.github.quarenia.drift.data.PresetLayer
import io.github.quarenia.drift.data.ThemeAuto
import io.github.quarenia.drift.data.copyCapped
import io.github.quarenia.drift.ui.mixer.MixerController
import io.github.quarenia.drift.ui.mixer.MixerSession
import io.github.quarenia.drift.ui.theme.ThemePreset
import io.github.quarenia.drift.ui.theme.isDaytime
import io.github.quarenia.drift.ui.theme.minutesUntilNextSwitch
import io.github.quarenia.drift.ui.theme.resolveTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, on the plain JVM. */
class RulesTest {
    @Test
    fun dayAndNightFollowTheRuleAndTheScheduleWrapsPastMidnight() {
        // With ThemeAuto.OFF there is no day or night answer, so the result is null.
        assertNull(isDaytime(ThemeAuto.OFF, true, 600, 420, 1140))
        assertEquals(false, isDaytime(ThemeAuto.SYSTEM, true, 600, 420, 1140))
        // Day runs from 420 up to but not including 1140: 419 is night, 420 is day and 1140 is
        // already night.
        assertEquals(listOf(false, true, false), listOf(419, 420, 1140).map { isDaytime(ThemeAuto.SCHEDULE, false, it, 420, 1140) })
        // With a day start of 1320 and a night start of 360, day wraps past midnight, so 1380 is
        // day and 720 is night.
        assertEquals(listOf(true, false), listOf(1380, 720).map { isDaytime(ThemeAuto.SCHEDULE, false, it, 1320, 360) })
        // From 615 the next switch is night at 1140, 525 minutes away. From 1140 it is day at 420
        // the next morning: 1440 − 1140 + 420 = 720.
        assertEquals(525, minutesUntilNextSwitch(615, 420, 1140))
        assertEquals(720, minutesUntilNextSwitch(1140, 420, 1140))
    }

    @Test
    fun resolvedThemeIsDaylightByDayTheDarkPickByNightAndAFlipSwapsThem() {
        // Fixes the day window at 420 to 1140 and passes false as the third argument.
        fun at(picked: ThemePreset, minute: Int, flip: Boolean, auto: ThemeAuto = ThemeAuto.SCHEDULE) =
            resolveTheme(picked, auto, false, minute, 420, 1140, flip)
        // OFF keeps the pick. Under the schedule, day gives DAYLIGHT and night gives the pick, and
        // a flip swaps the two. A picked DAYLIGHT turns into PHOSPHOR at night.
        assertEquals(ThemePreset.ICE, at(ThemePreset.ICE, 600, false, ThemeAuto.OFF))
        assertEquals(ThemePreset.DAYLIGHT, at(ThemePreset.ICE, 600, false))
        assertEquals(ThemePreset.ICE, at(ThemePreset.ICE, 600, true))
        assertEquals(ThemePreset.ICE, at(ThemePreset.ICE, 1200, false))
        assertEquals(ThemePreset.DAYLIGHT, at(ThemePreset.ICE, 1200, true))
        assertEquals(ThemePreset.PHOSPHOR, at(ThemePreset.DAYLIGHT, 1200, false))
    }

    /**
     * Records each call as a string so the order can be compared. setTrim records only the id.
     */
    private class Recorder : MixerSession {
        val calls = mutableListOf<String>()
        override fun toggleLayer(soundId: String, volume: Float, variantId: String?) { calls += "toggle $soundId $volume $variantId" }
        override fun setVolume(soundId: String, volume: Float) { calls += "volume $soundId $volume" }
        override fun setTrim(soundId: String, gain: Float) { calls += "trim $soundId" }
        override fun setVariant(soundId: String, variantId: String?) { calls += "variant $soundId $variantId" }
        override fun stop() { calls += "stop" }
        override fun applyPreset(preset: Preset) { calls += "preset ${preset.name}" }
        override fun setTimer(durationMs: Long) { calls += "timer $durationMs" }
        override fun cancelTimer() { calls += "cancel" }
        override fun setOutputMode(mode: OutputMode) { calls += "output $mode" }
        override fun setMuted(muted: Boolean) { calls += "mute $muted" }
    }

    @Test
    fun mixerControllerTurnsASoundOnOnceAndSavesOnlyAMixWithLayers() {
        val saved = mutableListOf<List<Preset>>()
        val session = Recorder()
        // Only "wind" counts as unplayable here.
        val mixer = MixerController({ saved += it }, isPlayable = { it != "wind" }).apply { this.session = session }
        val rain = Catalogue.byId("rain")!!
        mixer.saveCurrentMix("")
        assertEquals(0, saved.size)
        // The first change turns rain on at that volume with no variant. The second only sets the
        // volume.
        mixer.adjustVolume(rain, 0.3f)
        mixer.adjustVolume(rain, 0.5f)
        assertEquals(listOf("toggle rain 0.3 null", "volume rain 0.5"), session.calls)
        mixer.applyActiveLayers(listOf(PresetLayer("rain", null, 0.5f)))
        // A blank name becomes "Mix 1" and " Night " is trimmed. The last list holds both mixes,
        // so each save passes the whole list.
        mixer.saveCurrentMix("  ")
        mixer.saveCurrentMix(" Night ")
        assertEquals(listOf("Mix 1", "Night"), saved.last().map { it.name })
        // Minutes in, milliseconds out: 30 × 60,000 = 1,800,000.
        mixer.setTimer(30)
        assertEquals("timer 1800000", session.calls.last())
        // The unplayable wind layer is dropped, so only fire becomes active.
        mixer.applyPreset(Preset("p", layers = listOf(PresetLayer("wind", volume = 1f), PresetLayer("fire", volume = 0.2f))))
        assertEquals(listOf("fire"), mixer.activeIds.toList())
    }

    @Test
    fun shelvesBoostAndCutWhereTheMixerSetsThem() {
        // Runs 4000 samples so the filter settles, then takes the size of the last output as the
        // gain.
        fun gain(filter: Biquad, input: (Int) -> Float): Float {
            val state = Biquad.State()
            var out = 0f
            for (i in 0 until 4000) out = filter.process(input(i), state)
            return kotlin.math.abs(out)
        }
        // A constant input is the 0 Hz case. The 4 dB low shelf lifts it by 10^(4/20) ≈ 1.585,
        // while the high shelf leaves it at 1.
        assertEquals(10f.pow(4f / 20f), gain(Biquad.lowShelf(150f, 4f, 48_000)) { 1f }, 0.01f)
        assertEquals(1f, gain(Biquad.highShelf(6000f, -3f, 48_000)) { 1f }, 0.01f)
        // Alternating +1 and −1 is the highest frequency at 48 kHz, where the −3 dB shelf gives
        // 10^(−3/20) ≈ 0.708.
        assertEquals(10f.pow(-3f / 20f), gain(Biquad.highShelf(6000f, -3f, 48_000)) { if (it % 2 == 0) 1f else -1f }, 0.01f)
    }

    @Test
    fun importCopyIsCappedAndLongFilesSplitEvenly() {
        val out = ByteArrayOutputStream()
        // A copy of exactly the cap returns the byte count. One byte over returns null.
        assertEquals(10L, copyCapped(ByteArrayInputStream(ByteArray(10)), out, 10))
        assertNull(copyCapped(ByteArrayInputStream(ByteArray(11)), ByteArrayOutputStream(), 10))
        // With the flag set, 100,000 is halved and the second half has a null end. With the flag
        // cleared, or at 60,000, the file stays one segment.
        assertEquals(
            listOf(CustomSegment("a", 0, 50_000), CustomSegment("a", 50_000, null)),
            CustomSound.split("a", 100_000, true),
        )
        assertEquals(listOf(CustomSegment("a")), CustomSound.split("a", 100_000, false))
        assertEquals(listOf(CustomSegment("a")), CustomSound.split("a", 60_000, true))
    }
}

/** Media3 reads Android properties, so this one runs under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class VoicingAudioProcessorTest {
    @Test
    fun importedSoundsGetTheirTrimOnThePlayersPcm() {
        // A trim of 0.5 halves each sample, so 32767 becomes 16383, rounded toward zero.
        val voicing = VoicingAudioProcessor().apply { gainTrim = 0.5f }
        voicing.configure(AudioProcessor.AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        // In Media3 the configured format takes effect only on flush, so flush must come before
        // input.
        voicing.flush()
        // Eight bytes hold four 16-bit samples, which is two stereo frames. flip makes them
        // readable from the start.
        val input = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder())
        input.putShort(1000).putShort(-2000).putShort(Short.MAX_VALUE).putShort(0).flip()
        voicing.queueInput(input)
        val out = voicing.output
        assertEquals(listOf<Short>(500, -1000, 16383, 0), List(4) { out.getShort() })
    }
}
