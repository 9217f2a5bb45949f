/*
 * Exposes the controller together with its Bluetooth manager and RCSP operation object, so callers
 * can depend on an interface.
 */
package com.zalvoza.translator.services.jieli.core

import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl

interface JieliSdkManaging {
    val bluetoothManager: JL_BluetoothManager

    val controller: RCSPController

    val rcspOp: RcspOpImpl
}
