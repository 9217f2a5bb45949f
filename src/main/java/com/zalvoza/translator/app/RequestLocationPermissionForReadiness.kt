/*
 * Asks the system for location permission, and when the answer is denied or restricted, runs the
 * supplied action to send the user to the app settings instead.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import com.zalvoza.translator.shared.permissions.SystemLocationPermissionProvider

internal suspend fun requestLocationPermissionForReadiness(
    provider: SystemLocationPermissionProvider,
    openAppSettingsAction: () -> Unit,
) {
    when (provider.requestAuthorization()) {
        // Authorized and not-determined results both end here, so the settings screen stays
        // closed.
        LocationPermissionAuthorization.Authorized,
        LocationPermissionAuthorization.NotDetermined,
        -> Unit
        LocationPermissionAuthorization.Denied,
        LocationPermissionAuthorization.Restricted,
        -> openAppSettingsAction()
    }
}
