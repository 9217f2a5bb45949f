/*
 * Asks the system for Bluetooth permission, and when the answer is denied or restricted, runs the
 * supplied action to send the user to the app settings instead.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.SystemBluetoothPermissionProvider

internal suspend fun requestBluetoothPermissionForReadiness(
    provider: SystemBluetoothPermissionProvider,
    openAppSettingsAction: () -> Unit,
) {
    when (provider.requestAuthorization()) {
        // Authorized and not-determined results both end here without any further action.
        BluetoothPermissionAuthorization.Authorized,
        BluetoothPermissionAuthorization.NotDetermined,
        -> Unit
        BluetoothPermissionAuthorization.Denied,
        BluetoothPermissionAuthorization.Restricted,
        -> openAppSettingsAction()
    }
}
