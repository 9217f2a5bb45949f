/*
 * Reads and sets a flag recording that location permission was requested.
 */
package com.zalvoza.translator.shared.permissions

interface LocationPermissionRequestHistoryStoring {
    val hasRequestedLocationPermission: Boolean

    suspend fun markLocationPermissionRequested()
}
