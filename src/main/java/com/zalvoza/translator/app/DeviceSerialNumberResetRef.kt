/*
 * Wraps the controller's resetDeviceSerialNumberRequestState call as a no-argument function for
 * callers that expect () -> Unit.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.secrets.DeviceSerialNumberRequestController

internal class DeviceSerialNumberResetRef(
    private val target: DeviceSerialNumberRequestController,
) : () -> Unit {
    override fun invoke() {
        target.resetDeviceSerialNumberRequestState()
    }
}
