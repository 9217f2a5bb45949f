/*
 * Declares the device record operations the Jieli capture code needs: registering record-state
 * callbacks (redeclared from JieliRecordStateListening), starting and stopping a record on a
 * Bluetooth device with an asynchronous Boolean callback, checking whether a device is recording,
 * and tear-down.
 */
package com.zalvoza.translator.services.audio.jieli

import android.bluetooth.BluetoothDevice
import com.zalvoza.translator.services.jieli.device.JieliRecordStateListening
import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

interface JieliCaptureRecordOperating : JieliRecordStateListening {
    override fun addOnRecordStateCallback(callback: OnRecordStateCallback)
    override fun removeOnRecordStateCallback(callback: OnRecordStateCallback)
    fun startRecord(device: BluetoothDevice?, param: RecordParam?, callback: OnRcspActionCallback<Boolean>?)
    fun isRecording(device: BluetoothDevice?): Boolean
    fun stopRecord(device: BluetoothDevice?, reason: Int, callback: OnRcspActionCallback<Boolean>?)
    fun destroy()
}
