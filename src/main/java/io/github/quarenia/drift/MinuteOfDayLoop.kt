/*
 * Publishes minuteOfDayNow() as produced state forever; only cancelling the coroutine at delay
 * ends the loop.
 */
package io.github.quarenia.drift

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun ProduceStateScope<Int>.minuteOfDayLoop() {
        while (true) {
            value = minuteOfDayNow()
            delay(30_000L) // refresh every 30 s
        }
    }
