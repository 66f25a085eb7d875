/*
 * Returns null for every index, after first reading the sound at that index.
 */
package io.github.quarenia.drift

import io.github.quarenia.drift.data.Sound

internal class ContentTypeFunction(
    private val items: List<Sound>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
