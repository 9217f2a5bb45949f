/*
 * Sends a custom RCSP command as a response to a given Bluetooth device.
 */
package com.zalvoza.translator.services.jieli.device

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.command.custom.CustomCmd

interface JieliRcspResponseSending {
    fun sendRcspResponse(
        device: BluetoothDevice,
        command: CustomCmd,
    )
}
