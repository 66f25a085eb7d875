package io.github.quarenia.drift.data

/** Where the mix is heard; the speaker gets the playback EQ, headphones play it flat. */
enum class OutputMode(val label: String) {
    SPEAKER("SPEAKER"),
    HEADPHONES("HEADPHONES");

    companion object {
        /** The entry named [name], or [SPEAKER] for a null or unknown name. */
        fun fromName(name: String?): OutputMode = entries.firstOrNull { it.name == name } ?: SPEAKER
    }
}
