/*
 * Holds a session's name, address, optional device and starting charging flag.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

data class JieliDeviceSession(
    val name: String,
    val address: String,
    val device: BluetoothDevice? = null,
    val initialIsCharging: Boolean = false
)
