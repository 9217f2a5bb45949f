/*
 * Derives a trigger key from the latest device presentation and connection states, and asks the
 * OTA feature for a version check when a new non-null key arrives.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.features.settings.ota.JieliOtaFeature
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState
import com.zalvoza.translator.services.jieli.ota.JieliOtaOperationGuard
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** Checks the device version whenever a new trigger key appears and no upgrade is running. */
internal suspend fun observeOtaDeviceCheckTriggers(
    settingsDevicePresentationState: StateFlow<JieliDevicePresentationState>,
    jieliDeviceConnectionState: StateFlow<Boolean>,
    jieliOtaOperationGuard: JieliOtaOperationGuard,
    otaFeature: JieliOtaFeature,
) {
    // Combine waits until both flows have a value, and repeated equal keys are dropped, so an
    // unchanged key never checks twice.
    combine(
        settingsDevicePresentationState,
        jieliDeviceConnectionState,
        JieliOtaDeviceCheckTriggerKey::from,
    ).distinctUntilChanged().collect { key ->
        if (key != null && !jieliOtaOperationGuard.isUpgradeInProgress) {
            // The guard is read when the key arrives, so a key that is skipped during an upgrade
            // is not retried until it changes.
            otaFeature.checkWhenDeviceVersionAvailable()
        }
    }
}
