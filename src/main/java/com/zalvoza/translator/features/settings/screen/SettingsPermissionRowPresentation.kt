/*
 * Builds the display data for one settings permission row from an authorization value. The two
 * companion factories differ only in kind, title and the authorization type they check. Both map
 * Authorized to the granted label, the Authorized style and a disabled action. Any other value
 * gets the opposite of all three. As a data class, rows compare by value.
 */
package com.zalvoza.translator.features.settings.screen

import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization

data class SettingsPermissionRowPresentation(
    val kind: SettingsPermissionKind,
    val title: String,
    val statusTitle: String,
    val isActionEnabled: Boolean,
    val statusStyle: SettingsPermissionStatusStyle
) {
    companion object {
        fun bluetooth(
            authorization: BluetoothPermissionAuthorization
        ): SettingsPermissionRowPresentation {
            // Only the Authorized value counts as granted. Every other value of the enum is shown
            // as unauthorized.
            val isAuthorized = authorization == BluetoothPermissionAuthorization.Authorized
            return SettingsPermissionRowPresentation(
                kind = SettingsPermissionKind.Bluetooth,
                title = "蓝牙权限",
                statusTitle = if (isAuthorized) "已授权" else "未授权",
                isActionEnabled = !isAuthorized,
                statusStyle = if (isAuthorized) {
                    SettingsPermissionStatusStyle.Authorized
                } else {
                    SettingsPermissionStatusStyle.Unauthorized
                }
            )
        }

        fun preciseLocation(
            authorization: LocationPermissionAuthorization
        ): SettingsPermissionRowPresentation {
            // Uses the same rule as bluetooth: only LocationPermissionAuthorization.Authorized
            // counts as granted.
            val isAuthorized = authorization == LocationPermissionAuthorization.Authorized
            return SettingsPermissionRowPresentation(
                kind = SettingsPermissionKind.PreciseLocation,
                title = "精确位置权限",
                statusTitle = if (isAuthorized) "已授权" else "未授权",
                isActionEnabled = !isAuthorized,
                statusStyle = if (isAuthorized) {
                    SettingsPermissionStatusStyle.Authorized
                } else {
                    SettingsPermissionStatusStyle.Unauthorized
                }
            )
        }
    }
}
