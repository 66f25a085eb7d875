package io.github.quarenia.drift.data

/** The licence a sound is shared under; [USER] marks the user's own imports. */
enum class License { CC0, PUBLIC_DOMAIN, CC_BY_3_0, CC_BY_4_0, ORIGINAL, USER }

/** A sound's licence, with the [author] and source [url] the credits show when known. */
data class LicenseInfo(
    val license: License,
    val author: String? = null,
    val url: String? = null,
)
