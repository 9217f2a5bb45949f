/*
 * Builds a discovered device for an RCSP connection, preferring the name and route already
 * discovered.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

internal object JieliRcspDeviceResolver {
    fun resolve(
        deviceName: String?,
        deviceAddress: String,
        discovered: JieliDiscoveredDevice?,
        device: BluetoothDevice? = null
    ): JieliDiscoveredDevice {
        // The device comes only from the argument, never from the discovered entry.
        return JieliDiscoveredDevice(
            name = discovered?.name ?: deviceName ?: deviceAddress,
            address = deviceAddress,
            route = discovered?.route ?: JieliConnectionRoute(
                address = deviceAddress,
                protocol = 1
            ),
            device = device
        )
    }
}
