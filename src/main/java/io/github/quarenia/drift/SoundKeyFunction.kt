/*
 * Turns a key function that takes an index and a sound into one that takes only the index.
 */
package io.github.quarenia.drift

import io.github.quarenia.drift.data.Sound

internal class SoundKeyFunction(
    private val key: (Int, Sound) -> Any,
    private val items: List<Sound>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
