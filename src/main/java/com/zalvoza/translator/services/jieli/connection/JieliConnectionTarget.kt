/*
 * Pairs a Bluetooth device with the route used to connect to it.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

data class JieliConnectionTarget(
    val device: BluetoothDevice,
    val route: JieliConnectionRoute
)
