/*
 * Lays out a fixed sample of the cockpit widgets on the theme background: a row of spinners,
 * badges and an info button, then three VU meters. All callbacks are empty, so nothing shown
 * changes state.
 */
package io.github.quarenia.drift.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.quarenia.drift.ui.theme.LocalDriftColors

object CockpitAtomsComposableSingletons {
  /**
   * As a val on an object, the lambda is created once and the same instance is returned on every
   * read.
   */
  val lambda1628381558: @Composable () -> Unit = @Composable {
    // Background comes before padding, so the 20dp inset is filled with the theme colour as well.
    Column(
      modifier = Modifier.background(LocalDriftColors.current.bg).padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        AsciiSpinner(animating = true, compact = true)
        AsciiSpinner(animating = false, compact = true)
        AsciiSpinner(animating = true)
        Badge(text = "REC", filled = true)
        Badge(text = "SYN", filled = false)
        InfoButton(onClick = {})
      }
      // Spacing applies on both sides of this spacer, so the row-to-meter gap is 16 + 2 + 16 =
      // 34dp.
      Spacer(modifier = Modifier.height(2.dp))
      // With an empty onLevelChange, each meter keeps the level passed here.
      VuMeter(level = 0.72f, animating = true, onLevelChange = {})
      VuMeter(level = 0.45f, animating = false, onLevelChange = {})
      VuMeter(level = 0.95f, animating = true, onLevelChange = {})
    }
  }
}
