/*
 * Gives every index a null content type, though reading items[i] first makes an out-of-range index
 * throw.
 */
package io.github.quarenia.drift

internal class MixerCustomItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
