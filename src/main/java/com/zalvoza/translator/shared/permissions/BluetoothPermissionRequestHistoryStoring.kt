/*
 * Reads and sets a flag recording that Bluetooth permission was requested.
 */
package com.zalvoza.translator.shared.permissions

interface BluetoothPermissionRequestHistoryStoring {
    val hasRequestedBluetoothPermission: Boolean

    suspend fun markBluetoothPermissionRequested()
}
