/*
 * Defines a scanning-capable connection service that publishes its state through a StateFlow,
 * exposes the session once ready, and can release or recover existing connections.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.flow.StateFlow

interface JieliConnectionServicing : JieliScanning {
    val state: StateFlow<JieliConnectionState>
    val readySession: JieliDeviceSession?

    override fun startScan(timeoutMillis: Int): Boolean
    fun release()

    fun canRecoverFromSystemBluetoothDevice(device: BluetoothDevice): Boolean

    fun recoverExistingConnection(): Boolean
}
