/*
 * Requests Bluetooth permission through the view model and opens settings only when that request
 * returns true.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel

internal suspend fun requestBluetoothAndOpenSettings(
    viewModel: OnboardingFlowViewModel,
    onOpenSettings: () -> Unit,
) {
    if (viewModel.requestBluetoothPermission()) {
        onOpenSettings()
    }
}
