/*
 * Filters scanned and history devices, optionally narrowed to one target product matched by uid
 * and pid. With no target product, every history device may be recovered.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

internal class JieliDeviceCandidateFilter(
    private val targetProduct: JieliTargetProduct? = null
) {
    fun isEligible(
        device: BluetoothDevice,
        message: JieliScanMessage?
    ): Boolean {
        // Requires a scan message and a non-empty name, while the target product plays no part
        // here.
        return message != null && !device.name.isNullOrEmpty()
    }

    fun isTargetProduct(
        message: JieliScanMessage
    ): Boolean {
        return isTargetProduct(message.uid, message.pid)
    }

    fun isTargetProduct(uid: Int, pid: Int): Boolean {
        return targetProduct != null && uid == targetProduct.uid && pid == targetProduct.pid
    }

    /**
     * When a target product is set, only history devices with its exact uid and pid pass.
     */
    fun canRecoverHistoryDevice(uid: Int, pid: Int): Boolean {
        if (targetProduct == null) return true
        return isTargetProduct(uid, pid)
    }

    fun canRecoverUnknownHistoryDevice(): Boolean {
        return targetProduct == null
    }
}
