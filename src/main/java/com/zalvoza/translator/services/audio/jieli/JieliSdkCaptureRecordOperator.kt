/*
 * Adapts the SDK's RecordOpImpl to JieliCaptureRecordOperating by passing each call, with its
 * arguments, straight through to recordOp. Recording code can therefore work against the interface
 * instead of the SDK class.
 */
package com.zalvoza.translator.services.audio.jieli

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

internal class JieliSdkCaptureRecordOperator(
    private val recordOp: RecordOpImpl
) : JieliCaptureRecordOperating {
    override fun addOnRecordStateCallback(callback: OnRecordStateCallback) {
        recordOp.addOnRecordStateCallback(callback)
    }

    override fun removeOnRecordStateCallback(callback: OnRecordStateCallback) {
        recordOp.removeOnRecordStateCallback(callback)
    }

    override fun isRecording(device: BluetoothDevice?): Boolean {
        return recordOp.isRecording(device)
    }

    override fun startRecord(
        device: BluetoothDevice?,
        param: RecordParam,
        callback: OnRcspActionCallback<Boolean>
    ) {
        // The start outcome arrives through the callback, not through a return value.
        recordOp.startRecord(device, param, callback)
    }

    override fun stopRecord(
        device: BluetoothDevice?,
        reason: Int,
        callback: OnRcspActionCallback<Boolean>
    ) {
        // The reason is passed to the SDK as given; the state handler treats Idle reasons 0 and 1
        // as normal ends.
        recordOp.stopRecord(device, reason, callback)
    }

    /**
     * This adapter holds no state of its own, so destroying it only destroys the wrapped
     * RecordOpImpl.
     */
    override fun destroy() {
        recordOp.destroy()
    }
}
