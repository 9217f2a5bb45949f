/*
 * Flattens device presentation state, plus a connection flag supplied separately, into an
 * immutable snapshot used by the OTA screen.
 */
package com.zalvoza.translator.features.settings.ota

import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState

data class JieliOtaDeviceSnapshot(
    val isConnected: Boolean,
    val firmwareVersion: String?,
    val batteryPercent: Int?,
    val isBatteryCharging: Boolean = false,
) {
    companion object {
        val Disconnected: JieliOtaDeviceSnapshot = JieliOtaDeviceSnapshot(
            isConnected = false,
            firmwareVersion = null,
            batteryPercent = null,
            isBatteryCharging = false,
        )

        /**
         * isConnected comes from the caller, so with a null presentation.device the snapshot can
         * be connected yet have a null version and battery level, and charging falls back to
         * false.
         */
        fun from(
            presentation: JieliDevicePresentationState,
            isConnected: Boolean,
        ): JieliOtaDeviceSnapshot {
            return JieliOtaDeviceSnapshot(
                isConnected = isConnected,
                firmwareVersion = presentation.device?.firmwareVersion,
                batteryPercent = presentation.device?.batteryState?.percent,
                isBatteryCharging = presentation.device?.batteryState?.isCharging ?: false,
            )
        }
    }
}
