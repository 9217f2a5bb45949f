/*
 * Events passed from the record state callback to the handler: start, an audio block while
 * working, and idle with a reason and an optional message.
 */
package com.zalvoza.translator.services.audio.jieli

internal sealed class JieliRecordStateEvent {
    data object Start : JieliRecordStateEvent()
    data class Working(val voiceDataBlock: ByteArray) : JieliRecordStateEvent()
    data class Idle(
        val reason: Int,
        val message: String?,
    ) : JieliRecordStateEvent()
}
