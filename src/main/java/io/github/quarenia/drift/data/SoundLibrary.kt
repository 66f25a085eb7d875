package io.github.quarenia.drift.data

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Streams [input] into [output], giving up (returning null) as soon as the
 * total read exceeds [limit] bytes; the chunk that crosses the limit is not
 * written. Returns the byte count on success.
 */
@Throws(IOException::class)
internal fun copyCapped(input: InputStream, output: OutputStream, limit: Long): Long? {
    // Peak memory stays at one 8 KiB buffer whatever the stream size.
    val buf = ByteArray(8192)
    var total = 0L
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        total += n
        // Checked before writing, so output never holds more than limit bytes; exactly limit bytes
        // still succeeds.
        if (total > limit) return null
        output.write(buf, 0, n)
    }
    return total
}

/**
 * User-imported sounds, stored under `filesDir/custom/<folder>/`.
 *
 * The analysis it stands on: [CustomSound].
 *
 * Every file is copied to our own storage, capped at [MAX_FILE_BYTES] per file.
 */
object SoundLibrary {

    /** Largest single file accepted on import (200 MB). */
    private const val MAX_FILE_BYTES = 200L * 1024 * 1024

    private lateinit var appContext: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _custom = MutableStateFlow<List<CustomSound>>(emptyList())
    val custom: StateFlow<List<CustomSound>> = _custom.asStateFlow()

    /** Per-bundled-sound trim in dB, keyed by sound id. Custom sounds keep their trim on
     *  [CustomSound.trimDb]. */
    private val _trims = MutableStateFlow<Map<String, Float>>(emptyMap())
    val trims: StateFlow<Map<String, Float>> = _trims.asStateFlow()

    private val rootDir: File get() = File(appContext.filesDir, "custom")
    private val indexFile: File get() = File(appContext.filesDir, "custom_sounds.json")
    private val trimsFile: File get() = File(appContext.filesDir, "sound_trims.json")

    fun init(context: Context) {
        // Only the first call counts; later calls keep the first context and loaded state. The
        // application context is kept so no activity is held.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        _custom.value = load()
        _trims.value = loadTrims()
    }

    /** Resolve *any* sound id — bundled or custom — with this user's trim applied. */
    fun byId(id: String): Sound? {
        // A bundled sound's own gainTrim is scaled by the user's trim, so the two stack rather
        // than replace each other.
        Catalogue.byId(id)?.let { sound ->
            return sound.copy(gainTrim = sound.gainTrim * dbToGain(trimDbOf(id)))
        }
        // Custom sounds carry their trim on the record itself, so no extra scaling happens here.
        return customById(id)?.toSound()
    }

    /** The trim (dB) a sound carries — 0 when untouched. Works for bundled and custom alike. */
    fun trimDbOf(id: String): Float = customById(id)?.trimDb ?: _trims.value[id] ?: 0f

    fun customById(id: String): CustomSound? = _custom.value.firstOrNull { it.id == id }

    /** Rename a custom sound; a blank name keeps the old one. */
    fun rename(id: String, name: String) {
        update(id) { it.copy(name = name.trim().ifBlank { it.name }) }
    }

    /** Allowed trim range, in dB. */
    private val TRIM_RANGE = CustomSound.TRIM_MIN_DB..CustomSound.TRIM_MAX_DB

    /** Adjust the loudness trim for a custom or bundled sound, in dB. */
    fun setTrim(id: String, trimDb: Float) {
        // Out-of-range input is pinned, not rejected: 10 becomes 6 and -30 becomes -18.
        val clamped = trimDb.coerceIn(TRIM_RANGE)
        when {
            // Custom ids are checked first; an id known to neither side is ignored.
            customById(id) != null -> update(id) { it.copy(trimDb = clamped) }
            Catalogue.byId(id) != null -> {
                // 0 dB is the default, so it is the absence of an entry, not an entry.
                _trims.value = if (clamped == 0f) _trims.value - id
                    else _trims.value + (id to clamped)
                // A failed write is dropped silently, so the in-memory trim can differ from disk
                // until the next successful write.
                runCatching { trimsFile.writeText(PresetStore.driftJson.encodeToString(_trims.value)) }
            }
        }
    }

    /** Drop a sound and its files. */
    fun delete(id: String) {
        val sound = customById(id) ?: return
        // The index is saved before the folder is removed, so a crash mid-delete leaves only an
        // orphan folder, never a dangling entry.
        _custom.value = _custom.value - sound
        save()
        scope.launch(Dispatchers.IO) { File(rootDir, sound.folder).deleteRecursively() }
    }

    private fun update(id: String, change: (CustomSound) -> CustomSound) {
        _custom.value = _custom.value.map { if (it.id == id) change(it) else it }
        save()
    }

    /** The name the picker reports for a file, or null if it can't be read. */
    fun displayNameOf(uri: Uri): String? = runCatching {
        appContext.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    sealed interface ImportResult {
        data class Success(val sound: CustomSound) : ImportResult
        data class Failure(val message: String) : ImportResult
    }

    /**
     * Copy [uris] in, check each one plays, and name the result. The work runs on the IO
     * dispatcher; [onDone] is called on the main thread.
     */
    fun `import`(uris: List<Uri>, name: String, autoSplit: Boolean, onDone: (ImportResult) -> Unit) {
        scope.launch {
            // Only the copy runs on IO; state and the index are changed back on the main
            // dispatcher the scope uses.
            val result = withContext(Dispatchers.IO) { copyAndAnalyse(uris, name, autoSplit) }
            if (result is ImportResult.Success) {
                _custom.value = _custom.value + result.sound
                save()
            }
            onDone(result)
        }
    }

    private fun copyAndAnalyse(uris: List<Uri>, name: String, autoSplit: Boolean): ImportResult {
        // A fresh random folder per import keeps imports apart and also forms the sound id.
        val folder = UUID.randomUUID().toString()
        val dir = File(rootDir, folder)
        return try {
            dir.mkdirs()

            val segments = mutableListOf<CustomSegment>()
            uris.forEachIndexed { i, uri ->
                val fileName = "src_$i${extensionOf(uri)}"
                val dest = File(dir, fileName)

                val input = appContext.contentResolver.openInputStream(uri)
                    ?: return fail(dir, "Couldn't open file ${i + 1}")
                val copied = input.use {
                    dest.outputStream().use { output -> copyCapped(it, output, MAX_FILE_BYTES) }
                }
                // A null from the capped copy is treated as going over the limit.
                if (copied == null) return fail(dir, "File ${i + 1} is over ${MAX_FILE_BYTES / 1024 / 1024} MB")

                val analysed = probe(dest) ?: return fail(dir, "File ${i + 1} isn't a playable audio file")
                // Duration may be null when only the audio flag was readable.
                segments += CustomSound.split(fileName, analysed.durationMs, autoSplit)
            }

            // Reached when the uri list is empty.
            if (segments.isEmpty()) return fail(dir, "No files selected")

            ImportResult.Success(
                CustomSound(
                    id = "${CustomSound.ID_PREFIX}$folder",
                    name = name.trim().ifBlank { "My sound" },
                    folder = folder,
                    segments = segments,
                )
            )
        } catch (e: Exception) {
            // Logged and reported to the user.
            Log.e("Drift", "Import failed", e)
            // Any exception also removes the partly filled folder.
            fail(dir, "Import failed: ${e.message ?: e::class.java.simpleName}")
        }
    }

    private fun fail(dir: File, message: String): ImportResult {
        dir.deleteRecursively()
        return ImportResult.Failure(message)
    }

    private class Probe(val durationMs: Long?)

    /** Proves the file is audio and reads its length in a single metadata pass. */
    private fun probe(file: File): Probe? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            val hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()

            // Accept if audio is reported or a duration can be read.
            if (!hasAudio && duration == null) null else Probe(duration)
        } catch (_: Exception) {
            // Files the retriever can't open count as not playable.
            null
        } finally {
            // Release runs even after a failure; an error from it is ignored.
            runCatching { mmr.release() }
        }
    }

    /** A short alphanumeric extension from the display name, lowercased, or "". */
    private fun extensionOf(uri: Uri): String {
        val name = displayNameOf(uri)?.substringAfterLast('.', "").orEmpty()
        // "Rain.MP3" gives ".mp3", "a.tar.gz" gives ".gz", and a name with no dot gives "".
        return if (name.isNotBlank() && name.length <= 5 && name.all { it.isLetterOrDigit() }) {
            ".${name.lowercase()}"
        } else ""
    }

    private fun load(): List<CustomSound> {
        if (!indexFile.exists()) return emptyList()
        // An unreadable index yields an empty list and is left on disk untouched.
        val all = runCatching { PresetStore.driftJson.decodeFromString<List<CustomSound>>(indexFile.readText()) }
            .getOrDefault(emptyList())
        // Drop entries whose files are missing.
        val alive = all.filter { sound ->
            sound.segments.isNotEmpty() && sound.segments.all { fileFor(sound, it.file).exists() }
        }
        // The index is rewritten only when something was pruned.
        if (alive.size != all.size) save(alive)
        return alive
    }

    private fun loadTrims(): Map<String, Float> =
        if (!trimsFile.exists()) emptyMap()
        else runCatching {
            PresetStore.driftJson.decodeFromString<Map<String, Float>>(trimsFile.readText())
        }.getOrDefault(emptyMap())

    private fun save(list: List<CustomSound> = _custom.value) {
        // Write errors are swallowed, so the in-memory list stays authoritative for this run.
        runCatching { indexFile.writeText(PresetStore.driftJson.encodeToString(list)) }
    }

    /** Absolute file for a segment. */
    fun fileFor(sound: CustomSound, file: String): File = File(File(rootDir, sound.folder), file)
}
