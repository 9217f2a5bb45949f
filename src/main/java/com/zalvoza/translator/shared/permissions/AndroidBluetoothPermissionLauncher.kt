/*
 * Checks and launches Bluetooth permission requests under a caller-chosen request code, and
 * exposes the SDK level.
 */
package com.zalvoza.translator.shared.permissions

interface AndroidBluetoothPermissionLauncher {
    val sdkInt: Int

    fun isPermissionGranted(permission: String): Boolean

    fun requestBluetoothPermissions(
        permissions: List<String>,
        requestCode: Int,
    )
}
