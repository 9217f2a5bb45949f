/*
 * Exposes a single flag telling whether Bluetooth is enabled.
 */
package com.zalvoza.translator.shared.permissions

interface BluetoothServiceProviding {
    val isBluetoothEnabled: Boolean
}
