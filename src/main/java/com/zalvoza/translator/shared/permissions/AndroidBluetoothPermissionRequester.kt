/*
 * Checks, requests and awaits Bluetooth permissions per name, and records whether a request has
 * ever been made.
 */
package com.zalvoza.translator.shared.permissions

interface AndroidBluetoothPermissionRequester {
    val sdkInt: Int

    fun isPermissionGranted(permission: String): Boolean

    suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean>

    val hasRequestedBluetoothPermission: Boolean

    suspend fun markBluetoothPermissionRequested()
}
