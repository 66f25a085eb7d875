package io.github.quarenia.drift.data

import android.content.Context
import java.io.File

/**
 * On-disk memory of the layers the user has tuned, stored in its own
 * JSON file apart from any preset.
 */
class LayerMemoryStore(context: Context) {
    /**
     * Lives in app-private storage, so it needs no permission and is removed with the app's data.
     */
    private val file = File(context.filesDir, "layer_memory.json")

    companion object {
        /** The default volume for a layer. */
        const val DEFAULT_VOLUME = 0.75f
    }

    /** The remembered layers; an empty list when nothing has been
     *  remembered yet, or the file is unreadable. */
    fun load(): List<PresetLayer> =
        runCatching {
            // A missing file throws here too, which is how a first run yields an empty list.
            PresetStore.driftJson.decodeFromString<List<PresetLayer>>(file.readText())
        }.getOrDefault(emptyList())

    /** Best-effort persistence of [layers]. Failures are ignored. */
    fun save(layers: List<PresetLayer>) {
        runCatching {
            // writeText replaces the whole file; a failure partway can leave it unreadable, which
            // load then treats as empty.
            file.writeText(PresetStore.driftJson.encodeToString(layers))
        }
    }
}
