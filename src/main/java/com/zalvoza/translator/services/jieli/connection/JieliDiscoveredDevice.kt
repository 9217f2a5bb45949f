/*
 * Carries a found device's name, address and connection route, plus an optional device and
 * charging flag.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

data class JieliDiscoveredDevice(
    val name: String,
    val address: String,
    val route: JieliConnectionRoute,
    val device: BluetoothDevice? = null,
    val initialIsCharging: Boolean = false
)
