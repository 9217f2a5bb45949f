/*
 * Closed set of events a speech-recognition session emits to its listeners, so a when over them
 * can be exhaustive without an else branch.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot

sealed class ASRServiceEvent {
    data class ConnectionStateChanged(val state: ASRSessionState) : ASRServiceEvent()
    data class AudioSpectrumUpdated(val spectrum: AudioSpectrumSnapshot) : ASRServiceEvent()
    data class SpeechActivityChanged(val isActive: Boolean) : ASRServiceEvent()
    data class SpeechStarted(val itemID: String, val audioStartMS: Int) : ASRServiceEvent()
    data class SpeechStopped(val itemID: String, val audioEndMS: Int) : ASRServiceEvent()
    data class TranscriptPreviewUpdated(val transcript: ASRTranscriptPreview) : ASRServiceEvent()
    data class TranscriptFinalized(val transcript: ASRTranscriptFinal) : ASRServiceEvent()
    data class TranscriptionFailed(val failure: ASRTranscriptionFailure) : ASRServiceEvent()
    /**
     * Wraps the server error type and is separate from TranscriptionFailed, which carries its own
     * failure type.
     */
    data class Error(val error: ASRServerError) : ASRServiceEvent()
    /**
     * Has no payload, so it is a single object that can be matched by identity.
     */
    data object SessionFinished : ASRServiceEvent()
}
