/*
 * Acts as an (Int) -> Unit callback; each index it receives becomes the carousel's current slide.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingTutorialCarouselState

internal class OnboardingTutorialSlideIndexFunction(
    private val state: OnboardingTutorialCarouselState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        state.updateCurrentSlideIndex(index)
    }
}
