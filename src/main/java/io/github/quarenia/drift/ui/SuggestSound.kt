package io.github.quarenia.drift.ui

import android.net.Uri

/**
 * Builds the URL for the sound-suggestion issue template. When a sound name
 * is given, the title and sound-name fields are pre-filled via query params.
 */
object SuggestSound {
    /**
     * Issue form for sound suggestions; the template parameter selects its form.
     */
    private const val NEW_ISSUE =
        "https://code.example/sample-dev/sound-pack/issues/new"

    fun url(soundName: String? = null): String {
        val builder = Uri.parse(NEW_ISSUE).buildUpon()
            .appendQueryParameter("template", "sound-suggestion.yml")
        // Null or blank names add no title or sound-name fields, so the form opens unfilled.
        if (!soundName.isNullOrBlank()) {
            // Example: "Rain" gives the title "[Sound] Rain"; Uri.Builder percent-encodes the
            // space and brackets.
            builder.appendQueryParameter("title", "[Sound] $soundName")
            builder.appendQueryParameter("sound-name", soundName)
        }
        return builder.build().toString()
    }
}
