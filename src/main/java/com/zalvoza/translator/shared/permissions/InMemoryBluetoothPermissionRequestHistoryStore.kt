/*
 * Keeps the Bluetooth request flag in a field only, so each new instance starts from its
 * constructor value; marking sets it true and nothing resets it.
 */
package com.zalvoza.translator.shared.permissions

class InMemoryBluetoothPermissionRequestHistoryStore(
    initialHasRequestedBluetoothPermission: Boolean = false,
) : BluetoothPermissionRequestHistoryStoring {
    private var requested = initialHasRequestedBluetoothPermission

    override val hasRequestedBluetoothPermission: Boolean
        get() = requested

    override suspend fun markBluetoothPermissionRequested() {
        requested = true
    }
}
