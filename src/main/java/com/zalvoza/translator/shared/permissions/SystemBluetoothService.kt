package com.zalvoza.translator.shared.permissions

import android.bluetooth.BluetoothAdapter

/**
 * Uses Android's Bluetooth adapter to tell whether Bluetooth is enabled.
 */
class SystemBluetoothService(
    private val bluetoothAdapterProvider: () -> BluetoothAdapter? = { BluetoothAdapter.getDefaultAdapter() },
) : BluetoothServiceProviding {
    // A device without a Bluetooth adapter yields null, which reads as disabled.
    override val isBluetoothEnabled: Boolean
        get() = bluetoothAdapterProvider()?.isEnabled == true
}
