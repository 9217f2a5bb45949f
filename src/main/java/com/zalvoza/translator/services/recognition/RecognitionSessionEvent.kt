/*
 * Events a recognition session emits: either a new session state or an ASRServiceEvent carried
 * inside an AsrEvent wrapper.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.asr.ASRServiceEvent

sealed class RecognitionSessionEvent {
    data class StateChanged(val state: RecognitionSessionState) : RecognitionSessionEvent()
    data class AsrEvent(val event: ASRServiceEvent) : RecognitionSessionEvent()
}
