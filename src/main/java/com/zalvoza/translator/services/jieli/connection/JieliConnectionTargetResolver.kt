/*
 * Picks the device and connection route for a scanned device. A missing scan message or device
 * type 5 keeps the scanned device with protocol 0. Connect ways 1 and 2 with a non-blank EDR
 * address switch to the remote device for that address, carrying the connect way as the protocol.
 * Every other case falls back to the scanned device.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.utils.BluetoothUtil

internal class JieliConnectionTargetResolver(
    private val remoteDeviceProvider: (String) -> BluetoothDevice? = BluetoothUtil::getRemoteDevice
) {
    fun resolve(
        scannedDevice: BluetoothDevice,
        message: JieliScanMessage?
    ): JieliConnectionTarget {
        if (message == null || message.deviceType == 5) {
            return scannedDevice.toBleTarget()
        }

        // Only connect ways 1 and 2 may switch to the advertised EDR address
        val edrAddress = message.edrAddress.takeIf {
            !it.isNullOrBlank() && (
                message.connectWay == 1 ||
                    message.connectWay == 2
                )
        }
        // If the injected lookup returns null for the EDR address, the code also falls back to the
        // scanned device.
        val bluetoothTarget = edrAddress?.let(remoteDeviceProvider)
        return if (edrAddress != null && bluetoothTarget != null) {
            JieliConnectionTarget(
                device = bluetoothTarget,
                route = JieliConnectionRoute(
                    address = edrAddress,
                    protocol = message.connectWay
                )
            )
        } else {
            scannedDevice.toBleTarget()
        }
    }

    /**
     * The route reuses the device's own address with protocol 0.
     */
    private fun BluetoothDevice.toBleTarget(): JieliConnectionTarget {
        return JieliConnectionTarget(
            device = this,
            route = JieliConnectionRoute(
                address = address,
                protocol = 0
            )
        )
    }
}
