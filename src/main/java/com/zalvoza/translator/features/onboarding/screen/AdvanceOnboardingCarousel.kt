/*
 * Forwards the carousel-advance call to the view model and returns its result unchanged.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel

internal suspend fun advanceOnboardingCarousel(viewModel: OnboardingFlowViewModel) = viewModel.advanceCarousel()
