/*
 * Suspends on the view model's readiness refresh and returns whatever that call returns.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel

internal suspend fun refreshOnboardingReadiness(viewModel: OnboardingFlowViewModel) = viewModel.refreshReadiness()
