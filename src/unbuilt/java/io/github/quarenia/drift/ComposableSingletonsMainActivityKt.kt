/*
 * Keeps four LazyColumn item bodies as values on a singleton: three section labels, each with its
 * own fixed text and entrance delay, and a 10 dp spacer. Because they are vals of an object, each
 * lambda is created once and shared by every list that uses it.
 */
package io.github.quarenia.drift

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.quarenia.drift.ui.cockpit.entrance
import io.github.quarenia.drift.ui.mixer.SectionLabel

internal object ComposableSingletonsMainActivityKt {
    /**
     * The entrance delay of 120 matches that of the SOUNDS divider in MixerScreen.
     */
    internal val soundscapeLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "SOUNDSCAPE",
            modifier = Modifier.entrance(120),
        )
    }

    internal val presetsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "PRESETS",
            modifier = Modifier.entrance(160),
        )
    }

    internal val mySoundsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "MY SOUNDS",
            modifier = Modifier.entrance(155),
        )
    }

    /**
     * A plain 10 dp spacer with no entrance animation.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
