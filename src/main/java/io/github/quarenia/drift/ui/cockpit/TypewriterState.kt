/*
 * Pairs a text value with a done flag as an immutable value.
 */
package io.github.quarenia.drift.ui.cockpit

data class TypewriterState(val text: String, val done: Boolean)
