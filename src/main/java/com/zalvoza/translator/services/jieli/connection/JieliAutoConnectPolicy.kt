/*
 * Allows auto-connect for history or target-product devices, but only while disconnected.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothProfile

class JieliAutoConnectPolicy {
    /**
     * Any other connection state, such as connecting or connected, returns false.
     */
    fun shouldConnect(
        isHistoryDevice: Boolean,
        isTargetProduct: Boolean,
        connectionState: Int,
    ): Boolean = (isHistoryDevice || isTargetProduct) && connectionState == BluetoothProfile.STATE_DISCONNECTED
}
