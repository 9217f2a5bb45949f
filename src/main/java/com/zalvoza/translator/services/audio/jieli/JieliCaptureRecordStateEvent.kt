/*
 * Events the record state callback passes to the handler: start, idle with reason, and voice data.
 */
package com.zalvoza.translator.services.audio.jieli

sealed class JieliCaptureRecordStateEvent {
    data object Start : JieliCaptureRecordStateEvent()
    data class Idle(val reason: Int, val message: String?) : JieliCaptureRecordStateEvent()
    data class Working(val voiceDataBlock: ByteArray) : JieliCaptureRecordStateEvent()
}
