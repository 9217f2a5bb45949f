/*
 * Wraps an SDK RecordOpImpl behind JieliRecordOperating and forwards every call unchanged:
 * record-state callback registration, the recording check, start and stop requests, and destroy.
 * Start and stop report their results through the OnRcspActionCallback passed in, not through a
 * return value, and no state is held here.
 */
package com.zalvoza.translator.services.audio.jieli

import android.bluetooth.BluetoothDevice

import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

class JieliSdkRecordOperator(
    private val recordOp: RecordOpImpl,
) : JieliRecordOperating {
    override fun addOnRecordStateCallback(callback: OnRecordStateCallback) {
        recordOp.addOnRecordStateCallback(callback)
    }

    override fun removeOnRecordStateCallback(callback: OnRecordStateCallback) {
        recordOp.removeOnRecordStateCallback(callback)
    }

    override fun isRecording(device: BluetoothDevice?): Boolean = recordOp.isRecording(device)

    override fun startRecord(
        device: BluetoothDevice?,
        param: RecordParam?,
        callback: OnRcspActionCallback<Boolean>,
    ) {
        recordOp.startRecord(device, param, callback)
    }

    /**
     * The reason code is passed through untouched, and its meaning is set by the SDK rather than
     * here.
     */
    override fun stopRecord(
        device: BluetoothDevice?,
        reason: Int,
        callback: OnRcspActionCallback<Boolean>,
    ) {
        recordOp.stopRecord(device, reason, callback)
    }

    override fun destroy() {
        recordOp.destroy()
    }
}
