/*
 * Reports the current location authorization and suspends while requesting a new one.
 */
package com.zalvoza.translator.shared.permissions

interface LocationPermissionProviding {
    val authorization: LocationPermissionAuthorization

    suspend fun requestAuthorization(): LocationPermissionAuthorization
}
