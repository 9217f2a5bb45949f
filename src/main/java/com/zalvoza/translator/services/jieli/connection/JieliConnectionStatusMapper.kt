/*
 * Translates integer Bluetooth and RCSP status codes for a device into events for the reducer.
 * Codes without a mapping yield null, and the caller must skip those.
 */
package com.zalvoza.translator.services.jieli.connection

object JieliConnectionStatusMapper {
    fun bluetoothStatusEvent(
        device: JieliDiscoveredDevice,
        status: Int
    ): JieliConnectionEvent? = when (status) {
        // Codes 1 and 4 both map to BluetoothConnected; negative codes and codes above 4 give
        // null.
        0 -> JieliConnectionEvent.Disconnected(device)
        1,
        4 -> JieliConnectionEvent.BluetoothConnected(device)
        2 -> connectionFailed(device)
        3 -> JieliConnectionEvent.ConnectionStarted(device)
        else -> null
    }

    fun rcspStatusEvent(
        device: JieliDiscoveredDevice,
        status: Int
    ): JieliConnectionEvent? {
        // For RCSP, status 1 produces no event; every other code shares the Bluetooth mapping.
        if (status == 1) {
            return null
        }
        return bluetoothStatusEvent(device, status)
    }

    private fun connectionFailed(device: JieliDiscoveredDevice): JieliConnectionEvent.Failed =
        JieliConnectionEvent.Failed(
            reason = JieliConnectionFailureReason.ConnectionFailed,
            message = "杰理设备蓝牙连接失败",
            device = device
        )
}
