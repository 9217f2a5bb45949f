/*
 * Requests location permission through the given system provider and returns its authorization
 * result unchanged.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import com.zalvoza.translator.shared.permissions.SystemLocationPermissionProvider

suspend fun requestLocationPermissionAuthorization(
    provider: SystemLocationPermissionProvider,
): LocationPermissionAuthorization = provider.requestAuthorization()
