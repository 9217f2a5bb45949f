package com.zalvoza.translator.features.scenariopractice.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeArtwork
import com.zalvoza.translator.shared.AppPageBackground

/**
 * Page background for the scenario practice detail screen.
 */
internal val scenarioPracticeDetailPageBackground: @Composable BoxScope.(Modifier) -> Unit =
  { bgModifier ->
    AppPageBackground(
      modifier = bgModifier,
      backgroundRes = ScenarioPracticeArtwork.detailPageBackgroundResId,
    )
  }
