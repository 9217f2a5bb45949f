/*
 * Lets listeners be added to and removed from record-state callbacks.
 */
package com.zalvoza.translator.services.jieli.device

import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

interface JieliRecordStateListening {
    fun addOnRecordStateCallback(callback: OnRecordStateCallback)

    fun removeOnRecordStateCallback(callback: OnRecordStateCallback)
}
