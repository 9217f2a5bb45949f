/*
 * Contract for the device readiness gate and the connection state it reads; by default, recovery
 * after a system Bluetooth connection is simply ensureReady with the BluetoothAclConnected
 * trigger.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.StateFlow

interface JieliDeviceReadinessControlling {
    val connectionState: StateFlow<JieliConnectionState>
    suspend fun ensureReady(trigger: JieliDeviceReadinessTrigger): JieliDeviceReadinessResult

    suspend fun recoverAfterSystemBluetoothConnected(): JieliDeviceReadinessResult {
        return ensureReady(JieliDeviceReadinessTrigger.BluetoothAclConnected)
    }
}
