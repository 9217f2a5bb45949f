/*
 * Lists the scan gate outcomes: Ready, the four preflight blockers from JieliScanPreflight, and
 * ScanStartFailed, which JieliScanCoordinator returns when the scanner refuses to start.
 */
package com.zalvoza.translator.services.jieli.connection

sealed class JieliScanPreflightStatus {
    data object Ready : JieliScanPreflightStatus()
    data object MissingBluetoothPermission : JieliScanPreflightStatus()
    data object MissingLocationPermission : JieliScanPreflightStatus()
    data object BluetoothDisabled : JieliScanPreflightStatus()
    data object LocationServiceDisabled : JieliScanPreflightStatus()
    data object ScanStartFailed : JieliScanPreflightStatus()
}
