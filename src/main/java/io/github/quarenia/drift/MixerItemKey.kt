/*
 * Key for index i: returns whatever key(i, items[i]) gives, null included.
 */
package io.github.quarenia.drift

internal class MixerItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
