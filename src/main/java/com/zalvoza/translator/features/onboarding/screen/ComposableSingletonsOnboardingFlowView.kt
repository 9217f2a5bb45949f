/*
 * Holds composable BoxScope slot lambdas: two fill their box with the onboarding background
 * colour, one draws nothing.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.onboarding.styling.OnboardingColors

/**
 * Fills all space the enclosing box allows, then paints it with the onboarding background colour.
 */
internal val lambda1: @Composable BoxScope.(modifier: Modifier) -> Unit = { modifier: Modifier ->
      Box(modifier = Modifier
              .fillMaxSize()
              .background(color = OnboardingColors.background))
    }
/**
 * Empty content for a BoxScope slot that must draw nothing.
 */
internal val lambda2: @Composable BoxScope.() -> Unit = {
}
/**
 * Draws the same as lambda1.
 */
internal val lambda3: @Composable BoxScope.(modifier: Modifier) -> Unit = { modifier: Modifier ->
      Box(modifier = Modifier
              .fillMaxSize()
              .background(color = OnboardingColors.background))
    }
