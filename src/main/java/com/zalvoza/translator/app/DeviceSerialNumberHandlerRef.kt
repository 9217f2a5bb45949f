/*
 * Adapts the controller's handleDeviceSerialNumber to a plain (String) -> Unit function, passing
 * the serial number through unchanged.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.secrets.DeviceSerialNumberRequestController

internal class DeviceSerialNumberHandlerRef(
    private val target: DeviceSerialNumberRequestController,
) : (String) -> Unit {
    override fun invoke(serialNumber: String) {
        target.handleDeviceSerialNumber(serialNumber)
    }
}
