package io.github.quarenia.drift.data

import android.content.Context
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The user's saved presets, kept as JSON in the app's files. */
class PresetStore(context: Context) {
    private val file = File(context.filesDir, "presets.json")

    /** The saved presets; empty when none are saved or the file is unreadable. */
    fun load(): List<Preset> =
        runCatching { driftJson.decodeFromString<List<Preset>>(file.readText()) }.getOrDefault(emptyList())

    fun save(presets: List<Preset>) {
        runCatching { file.writeText(driftJson.encodeToString(presets)) }
    }

    companion object {
        /** The one Json setup for everything Drift stores or sends. */
        val driftJson = Json { ignoreUnknownKeys = true }
    }
}
