package io.github.quarenia.drift.data

/** How Drift drives its light/dark theme on its own. */
enum class ThemeAuto {
    /** No automation. */
    OFF,
    /** Follow the system day/night setting. */
    SYSTEM,
    /** Switch on a schedule. */
    SCHEDULE;

    /**
     * Lets a stored name that no longer matches any entry, or a null, fall back safely instead of
     * throwing.
     */
    companion object {
        /** The entry named [name], or [OFF] when none matches. */
        fun fromName(name: String?): ThemeAuto =
            entries.firstOrNull { it.name == name } ?: OFF
    }
}
