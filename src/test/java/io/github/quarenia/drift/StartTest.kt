package io.github.quarenia.drift

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts Drift as a launcher would and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnTheMixer() {
        val (screen, _) = Screen.launch()
        println(screen.texts().joinToString("\n"))
        assertTrue(screen.has("DRIFT"))
        assertTrue(screen.has("RAIN"))
    }
}
