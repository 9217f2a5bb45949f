/*
 * Events an ASR client emits, covering connection changes, errors, speech boundaries, transcript
 * previews, finals, failures and session end.
 */
package com.zalvoza.translator.services.asr

sealed class ASREvent {
    data class ConnectionStateChanged(val state: ASRClientConnectionState) : ASREvent()
    data class Error(val error: ASRServerError) : ASREvent()
    /**
     * Speech start and stop events each carry an itemID and an integer audio offset.
     */
    data class SpeechStarted(val itemID: String, val audioStartMS: Int) : ASREvent()
    data class TranscriptPreviewUpdated(val transcript: ASRTranscriptPreview) : ASREvent()
    data class TranscriptFinalized(val transcript: ASRTranscriptFinal) : ASREvent()
    data class TranscriptionFailed(val failure: ASRTranscriptionFailure) : ASREvent()
    data class SpeechStopped(val itemID: String, val audioEndMS: Int) : ASREvent()
    /**
     * A singleton with no payload, so every SessionFinished emission is the same instance.
     */
    data object SessionFinished : ASREvent()
}
