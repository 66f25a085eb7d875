package io.github.quarenia.drift.audio

import android.net.Uri
import io.github.quarenia.drift.data.Catalogue
import io.github.quarenia.drift.data.Sound
import io.github.quarenia.drift.data.SoundLibrary

/** Finds the audio behind a [Sound]: raw resources for bundled sounds, copied files for imports. */
object AudioFiles {
    /** The sound's segments; empty when its audio is missing. */
    fun segmentsOf(sound: Sound): List<Segment> {
        Catalogue.rawIdsOf(sound.id)?.let { ids -> return ids.map { Segment("rawresource:///$it") } }
        val custom = SoundLibrary.customById(sound.id) ?: return emptyList()
        val files = custom.segments.map { it to SoundLibrary.fileFor(custom, it.file) }
        if (files.any { !it.second.isFile }) return emptyList()
        return files.map { (seg, file) -> Segment(Uri.fromFile(file).toString(), seg.startMs, seg.endMs) }
    }

    fun isPlayable(sound: Sound): Boolean = segmentsOf(sound).isNotEmpty()

    fun sourceFor(sound: Sound, volume: Float, variantId: String?): FileSoundSource =
        FileSoundSource(sound.id, segmentsOf(sound), sound.gainTrim, sound.variants, variantId, volume)
}
