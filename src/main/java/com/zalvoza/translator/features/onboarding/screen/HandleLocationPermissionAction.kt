/*
 * Asks the view model what the location permission needs next and maps each of the three outcomes
 * to at most one callback.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel
import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingLocationPermissionAction

internal suspend fun handleLocationPermissionAction(
    viewModel: OnboardingFlowViewModel,
    onOpenLocationSettings: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    when (viewModel.requestLocationPermissionReadiness()) {
        // None needs no navigation, so this branch yields Unit and neither settings callback runs.
        OnboardingLocationPermissionAction.None -> Unit
        OnboardingLocationPermissionAction.OpenLocationSettings -> onOpenLocationSettings()
        OnboardingLocationPermissionAction.OpenAppSettings -> onOpenSettings()
    }
}
