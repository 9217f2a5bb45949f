/*
 * Describes the recording operations on a Jieli device. Callers can register record-state
 * callbacks, check whether a device is recording, and start or stop recording. Start and stop
 * report their result through an OnRcspActionCallback of Boolean. destroy ends the operator. The
 * device and record parameters are nullable.
 */
package com.zalvoza.translator.services.audio.jieli

import android.bluetooth.BluetoothDevice
import com.zalvoza.translator.services.jieli.device.JieliRecordStateListening
import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

interface JieliRecordOperating : JieliRecordStateListening {
    /**
     * These repeat the JieliRecordStateListening methods, so one implementation serves both
     * interfaces.
     */
    override fun addOnRecordStateCallback(callback: OnRecordStateCallback)

    override fun removeOnRecordStateCallback(callback: OnRecordStateCallback)

    fun isRecording(device: BluetoothDevice?): Boolean

    fun startRecord(
        device: BluetoothDevice?,
        param: RecordParam?,
        callback: OnRcspActionCallback<Boolean>
    )

    fun stopRecord(
        device: BluetoothDevice?,
        reason: Int,
        callback: OnRcspActionCallback<Boolean>
    )

    fun destroy()
}
