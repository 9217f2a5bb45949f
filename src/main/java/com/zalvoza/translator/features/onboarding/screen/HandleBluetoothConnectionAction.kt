/*
 * Runs the view model's device-connection step and opens Bluetooth settings only when that step
 * returns true.
 */
package com.zalvoza.translator.features.onboarding.screen

import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel

internal suspend fun handleBluetoothConnectionAction(
    viewModel: OnboardingFlowViewModel,
    onOpenBluetoothSettings: () -> Unit,
) {
    if (viewModel.handleDeviceConnectionAction()) {
        onOpenBluetoothSettings()
    }
}
