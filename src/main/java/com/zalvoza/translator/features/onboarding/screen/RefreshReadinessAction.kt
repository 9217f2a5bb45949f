/*
 * Suspending callable that asks the onboarding flow view model to refresh readiness, so it must
 * run inside a coroutine.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel

import kotlinx.coroutines.CoroutineScope

internal class RefreshReadinessAction(
    private val viewModel: OnboardingFlowViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.refreshReadiness()
    }
}
