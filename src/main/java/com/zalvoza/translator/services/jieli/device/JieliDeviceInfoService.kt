/*
 * Looks up SDK device information, first for the device the controller is using and otherwise for
 * a session's device, giving null when neither yields any.
 */
package com.zalvoza.translator.services.jieli.device

import android.bluetooth.BluetoothDevice

import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import com.jieli.bluetooth.bean.device.DeviceInfo

open class JieliDeviceInfoService(
    private val sdkManager: JieliSdkManaging,
) {
    open fun currentDeviceInfo(): DeviceInfo? =
        sdkManager.controller.usingDevice?.let(sdkManager.bluetoothManager::getDeviceInfo)

    open fun deviceInfo(session: JieliDeviceSession): DeviceInfo? {
        // The controller's device wins even when a session is passed; the session device is tried
        // only if that lookup comes back null.
        val currentDeviceInfo = currentDeviceInfo()
        if (currentDeviceInfo != null) return currentDeviceInfo

        session.device?.let { return sdkManager.bluetoothManager.getDeviceInfo(it) }

        return null
    }
}
