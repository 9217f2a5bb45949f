package com.zalvoza.translator.services.jieli.device

import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging

/**
 * Registers RCSP callbacks with the SDK's Bluetooth manager, which delivers the device's custom
 * commands to them.
 */
class JieliSdkRcspEventListener(
    private val sdkManager: JieliSdkManaging,
) : JieliRcspEventListening {
    override fun registerOnRcspCallback(callback: OnRcspCallback) {
        sdkManager.bluetoothManager.registerOnRcspCallback(callback)
    }

    override fun unregisterOnRcspCallback(callback: OnRcspCallback) {
        sdkManager.bluetoothManager.unregisterOnRcspCallback(callback)
    }
}
