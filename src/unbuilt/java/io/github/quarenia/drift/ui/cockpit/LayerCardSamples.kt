/*
 * Lays out two LayerCard instances with fixed, contrasting arguments on the theme background, so
 * both looks can be compared side by side without any live state.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.quarenia.drift.data.Catalogue
import io.github.quarenia.drift.ui.theme.LocalDriftColors

/**
 * Every callback is an empty lambda, so toggling, dragging or looping on either card changes
 * nothing, and each card keeps showing its hard-coded values.
 */
@Composable
internal fun LayerCardSamples() {
    // Theme colours come from the composition local, so the column background follows whichever
    // palette is provided around this call.
    val drift = LocalDriftColors.current
    // Each Catalogue.byId lookup is forced with !!, so an unknown id throws during composition
    // rather than rendering a card.
    Column(
        Modifier
            .background(drift.bg)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // On, no quality label.
        LayerCard(
            sound = Catalogue.byId("interstellarplasma")!!,
            vol = 5,
            on = true,
            density = .4f,
            loop = true,
            expanded = false,
            quality = null,
            onToggle = {},
            onVolume = {},
            onDensity = {},
            onLoop = {},
        )
        // Off, with a "continuous" quality label.
        LayerCard(
            sound = Catalogue.byId("thunder")!!,
            vol = 1,
            on = false,
            density = .6f,
            loop = false,
            expanded = true,
            quality = "continuous",
            onToggle = {},
            onVolume = {},
            onDensity = {},
            onLoop = {},
        )
    }
}
