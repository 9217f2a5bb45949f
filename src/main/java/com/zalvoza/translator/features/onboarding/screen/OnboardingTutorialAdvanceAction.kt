/*
 * Wraps the carousel state's advance step in a suspending callable, so a coroutine caller can move
 * the tutorial carousel forward.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingTutorialCarouselState

import kotlinx.coroutines.CoroutineScope

internal class OnboardingTutorialAdvanceAction(
    private val tutorialState: OnboardingTutorialCarouselState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        tutorialState.advanceCarousel()
    }
}
