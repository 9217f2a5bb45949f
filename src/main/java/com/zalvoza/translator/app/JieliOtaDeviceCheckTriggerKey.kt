/*
 * Builds a key only when the presented device exists, is connected, and has reported both a
 * firmware version and a battery state. Otherwise it returns null. As a data class, two keys are
 * equal exactly when address and firmware match, so a change in either gives a distinct key.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState

internal data class JieliOtaDeviceCheckTriggerKey(
    val deviceAddress: String,
    val firmwareVersion: String,
) {
    companion object {
        fun from(
            presentation: JieliDevicePresentationState,
            isConnected: Boolean,
        ): JieliOtaDeviceCheckTriggerKey? {
            val device = presentation.device ?: return null
            if (!isConnected) {
                return null
            }
            val firmwareVersion = device.firmwareVersion ?: return null
            // The battery state is only a gate and is not part of the key.
            if (device.batteryState == null) {
                return null
            }
            return JieliOtaDeviceCheckTriggerKey(
                deviceAddress = device.address,
                firmwareVersion = firmwareVersion,
            )
        }
    }
}
