/*
 * Runs SoundLibrary's import, rename, trim and delete against a real WAV, and its refusal of a
 * text file, under Robolectric. WavRetriever shadows MediaMetadataRetriever, so the has-audio and
 * duration answers come from the file's own bytes. importFile starts the asynchronous import and
 * pumps the main looper until its callback delivers a result.
 */
package io.github.quarenia.drift

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import io.github.quarenia.drift.data.SoundLibrary
import io.github.quarenia.drift.data.dbToGain
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric decodes no audio: this retriever reads a WAV header, as the platform's would. */
@Implements(MediaMetadataRetriever::class)
class WavRetriever {
    /**
     * Holds the whole file, read little-endian, once setDataSource has run. It is null before
     * that.
     */
    private var header: ByteBuffer? = null

    @Implementation
    fun setDataSource(path: String) {
        header = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    }

    @Implementation
    fun extractMetadata(key: Int): String? {
        // Answers nothing unless the file is longer than 44 bytes and carries the two expected
        // ints at offsets 0 and 8. A text file therefore gets null for every key.
        val h = header?.takeIf { it.limit() > 44 && it.getInt(0) == 0x46464952 && it.getInt(8) == 0x45564157 } ?: return null
        return when (key) {
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> "yes"
            // The duration in ms is the int at 40 times 1000 divided by the int at 28: for
            // example, 96,000 and 192,000 give 500. The 1000L keeps the product in Long.
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (h.getInt(40) * 1000L / h.getInt(28)).toString()
            else -> null
        }
    }

    @Implementation
    fun release() {}
}

/** Imports [file] as the app does and waits for the result; the library is set up once per JVM. */
internal fun importFile(file: File, name: String): SoundLibrary.ImportResult {
    SoundLibrary.init(RuntimeEnvironment.getApplication())
    var result: SoundLibrary.ImportResult? = null
    SoundLibrary.import(listOf(Uri.fromFile(file)), name, true) { result = it }
    // Polls up to 100 times, about two seconds, idling the main looper so that a callback posted
    // there runs. If no result arrives, result!! throws.
    repeat(100) { if (result == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
    return result!!
}

// One class per case: SoundLibrary keeps the first context it is given, and each class gets a JVM.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavRetriever::class])
class SoundLibraryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun importRenameTrimAndDeleteACustomSound() {
        val wav = File(app.cacheDir, "rain.wav").apply { writeBytes(File("src/main/res/raw/aud_rain_0.wav").readBytes()) }
        // A blank name becomes "My sound", and this short file stays in one segment.
        val sound = (importFile(wav, " ") as SoundLibrary.ImportResult.Success).sound
        assertEquals("My sound", sound.name)
        assertEquals(1, sound.segments.size)
        assertTrue(SoundLibrary.fileFor(sound, sound.segments[0].file).isFile)
        SoundLibrary.rename(sound.id, "Porch rain")
        // The blank rename is ignored, and the 10 dB trim is held at 6 dB.
        SoundLibrary.rename(sound.id, "  ")
        SoundLibrary.setTrim(sound.id, 10f)
        assertEquals("Porch rain", SoundLibrary.customById(sound.id)!!.name)
        assertEquals(dbToGain(6f), SoundLibrary.byId(sound.id)!!.gainTrim, 1e-4f)
        // Trim applies to a built-in sound id as well.
        SoundLibrary.setTrim("rain", -3f)
        assertEquals(dbToGain(-3f), SoundLibrary.byId("rain")!!.gainTrim, 1e-4f)
        SoundLibrary.delete(sound.id)
        assertFalse(SoundLibrary.custom.value.any { it.id == sound.id })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavRetriever::class])
class RefusedImportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aFileThatIsNotAudioIsRefusedAndLeavesNothing() {
        val text = File(app.cacheDir, "notes.txt").apply { writeText("not audio at all, just some words") }
        val result = importFile(text, "Notes")
        // Files are counted from 1, and the refused file leaves the custom folder empty or absent.
        assertEquals("File 1 isn't a playable audio file", (result as SoundLibrary.ImportResult.Failure).message)
        assertEquals(emptyList<String>(), File(app.filesDir, "custom").list().orEmpty().toList())
    }
}
