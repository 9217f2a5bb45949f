/*
 * Keeps the location request flag in a field only, so each new instance starts from its
 * constructor value; marking sets it true and nothing resets it.
 */
package com.zalvoza.translator.shared.permissions

class InMemoryLocationPermissionRequestHistoryStore(
    initialHasRequestedLocationPermission: Boolean = false,
) : LocationPermissionRequestHistoryStoring {
    private var requested = initialHasRequestedLocationPermission

    override val hasRequestedLocationPermission: Boolean
        get() = requested

    override suspend fun markLocationPermissionRequested() {
        requested = true
    }
}
