/*
 * Decides whether an upgrade may start. It reads connection, charging and battery fresh through
 * the supplied functions on every validate call.
 */
package com.zalvoza.translator.services.jieli.ota

class JieliOtaPreflightChecker(
    private val isDeviceConnected: () -> Boolean,
    private val batteryPercent: () -> Int?,
    private val isBatteryCharging: () -> Boolean = { false },
    private val minimumBatteryPercent: Int
) {
    fun validate(): JieliOtaPreflightResult = when {
        !isDeviceConnected() -> JieliOtaPreflightResult.DeviceDisconnected
        // While charging, the check passes at any battery level.
        isBatteryCharging() -> JieliOtaPreflightResult.Passed
        // The level must be strictly above the minimum. With a minimum of 20, a level of 20 fails
        // and 21 passes. A null level fails.
        batteryPercent()?.let { it > minimumBatteryPercent } == true -> JieliOtaPreflightResult.Passed
        else -> JieliOtaPreflightResult.LowBattery
    }
}
