/*
 * Lists the events a Jieli connection flow can emit, from scanning through Bluetooth connection
 * and RCSP initialization to disconnection or failure. Singleton objects mark scan changes, while
 * data classes carry the device involved.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

sealed class JieliConnectionEvent {
    data object ScanStarted : JieliConnectionEvent()
    data class ConnectionStarted(val device: JieliDiscoveredDevice) : JieliConnectionEvent()
    data class BluetoothConnected(val device: JieliDiscoveredDevice) : JieliConnectionEvent()
    data class RcspInitialized(
        val device: JieliDiscoveredDevice,
        val resultCode: Int,
        val rcspDevice: BluetoothDevice? = device.device,
    ) : JieliConnectionEvent()
    /**
     * Defaults to null, so a disconnect can be reported without naming a device.
     */
    data class Disconnected(val device: JieliDiscoveredDevice? = null) : JieliConnectionEvent()
    data object ScanStopped : JieliConnectionEvent()
    data object RecoveryScanStarted : JieliConnectionEvent()
    data class Failed(
        val reason: JieliConnectionFailureReason,
        val message: String,
        val code: Int? = null,
        val device: JieliDiscoveredDevice? = null,
    ) : JieliConnectionEvent()
}
