/*
 * Builds a JieliScanPreflight from Android providers for Bluetooth and location permissions and
 * services, and exposes its status check. Each provider parameter defaults to a system
 * implementation, so callers may pass substitutes instead. The Context is not stored; it is used
 * only to build the defaults that need it. The wrapped preflight is created once at construction
 * and reused for every currentStatus call.
 */
package com.zalvoza.translator.services.jieli.connection

import android.content.Context
import com.zalvoza.translator.shared.permissions.BluetoothPermissionProviding
import com.zalvoza.translator.shared.permissions.BluetoothServiceProviding
import com.zalvoza.translator.shared.permissions.LocationPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationServiceProviding
import com.zalvoza.translator.shared.permissions.SystemBluetoothPermissionProvider
import com.zalvoza.translator.shared.permissions.SystemBluetoothService
import com.zalvoza.translator.shared.permissions.SystemLocationPermissionProvider
import com.zalvoza.translator.shared.permissions.SystemLocationService

class AndroidJieliScanPreflight(
    context: Context,
    bluetoothPermissionProvider: BluetoothPermissionProviding = SystemBluetoothPermissionProvider(
        context,
    ),
    locationPermissionProvider: LocationPermissionProviding = SystemLocationPermissionProvider(
        context,
    ),
    bluetoothService: BluetoothServiceProviding = SystemBluetoothService(),
    locationService: LocationServiceProviding = SystemLocationService(context),
) {
    private val preflight = JieliScanPreflight(
        bluetoothPermissionProvider = bluetoothPermissionProvider,
        locationPermissionProvider = locationPermissionProvider,
        bluetoothService = bluetoothService,
        locationService = locationService,
    )

    /**
     * Delegates straight to the wrapped preflight; this class caches nothing itself.
     */
    fun currentStatus(): JieliScanPreflightStatus = preflight.currentStatus()
}
