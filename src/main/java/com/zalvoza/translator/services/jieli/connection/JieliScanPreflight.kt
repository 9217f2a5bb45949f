/*
 * Decides whether scanning may start by reading Bluetooth and location permission state and
 * service state from injected providers. The result is a single JieliScanPreflightStatus.
 */
package com.zalvoza.translator.services.jieli.connection

import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.BluetoothPermissionProviding
import com.zalvoza.translator.shared.permissions.BluetoothServiceProviding
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationServiceProviding

class JieliScanPreflight(
    private val bluetoothPermissionProvider: BluetoothPermissionProviding,
    private val locationPermissionProvider: LocationPermissionProviding,
    private val bluetoothService: BluetoothServiceProviding,
    private val locationService: LocationServiceProviding,
) {
    /**
     * Checks run in a fixed order and the first failure wins, so only one reason is reported. For
     * example, a missing Bluetooth permission with Bluetooth also off yields
     * MissingBluetoothPermission. Any authorization value other than Authorized counts as missing.
     * This method never returns ScanStartFailed.
     */
    fun currentStatus(): JieliScanPreflightStatus = when {
        bluetoothPermissionProvider.authorization != BluetoothPermissionAuthorization.Authorized ->
            JieliScanPreflightStatus.MissingBluetoothPermission

        locationPermissionProvider.authorization != LocationPermissionAuthorization.Authorized ->
            JieliScanPreflightStatus.MissingLocationPermission

        !bluetoothService.isBluetoothEnabled ->
            JieliScanPreflightStatus.BluetoothDisabled

        !locationService.isLocationServiceEnabled ->
            JieliScanPreflightStatus.LocationServiceDisabled

        else -> JieliScanPreflightStatus.Ready
    }
}
