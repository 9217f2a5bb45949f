/*
 * Reports device-not-found only when a scan was running, Bluetooth is still enabled and no device
 * was discovered.
 */
package com.zalvoza.translator.services.jieli.connection

class JieliScanStopPolicy {
    fun shouldReportDeviceNotFound(
        wasScanning: Boolean,
        isBluetoothEnabled: Boolean,
        hasDiscoveredDevice: Boolean,
    ): Boolean = wasScanning && isBluetoothEnabled && !hasDiscoveredDevice
}
