/*
 * Lists the menu views, each carrying an upper-case title string.
 */
package io.github.quarenia.drift.ui.cockpit

enum class MenuView(val title: String) {
    ROOT("MENU"),
    SOUNDS("MY SOUNDS"),
    ABOUT("ABOUT"),
    CREDITS("CREDITS"),
    SETTINGS("SETTINGS")
}
