/*
 * Checks and launches location permission requests under a caller-chosen request code, and exposes
 * the SDK level.
 */
package com.zalvoza.translator.shared.permissions

interface AndroidLocationPermissionLauncher {
    val sdkInt: Int

    fun isPermissionGranted(permission: String): Boolean

    fun requestLocationPermissions(
        permissions: List<String>,
        requestCode: Int,
    )
}
