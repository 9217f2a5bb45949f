/*
 * Reports the current Bluetooth authorization and suspends while requesting a new one.
 */
package com.zalvoza.translator.shared.permissions

interface BluetoothPermissionProviding {
    val authorization: BluetoothPermissionAuthorization

    suspend fun requestAuthorization(): BluetoothPermissionAuthorization
}
