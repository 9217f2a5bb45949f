/*
 * Checks, requests and awaits location permissions per name, and records whether a request was
 * ever made.
 */
package com.zalvoza.translator.shared.permissions

interface AndroidLocationPermissionRequester {
    val sdkInt: Int

    fun isPermissionGranted(permission: String): Boolean

    suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean>

    val hasRequestedLocationPermission: Boolean

    suspend fun markLocationPermissionRequested()
}
