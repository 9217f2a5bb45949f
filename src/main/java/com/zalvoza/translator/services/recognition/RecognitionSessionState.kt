/*
 * Session-level states: Starting and Cleaning each carry the current audio input and ASR states,
 * Running carries an optional session ID, and Failed carries a message with its source.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.asr.ASRSessionState
import com.zalvoza.translator.services.audio.core.AudioInputState

sealed class RecognitionSessionState {
    data object Idle : RecognitionSessionState()

    data class Starting(
        val audioState: AudioInputState,
        val asrState: ASRSessionState
    ) : RecognitionSessionState()

    data class Running(
        val sessionID: String?
    ) : RecognitionSessionState()

    data class Cleaning(
        val audioState: AudioInputState,
        val asrState: ASRSessionState
    ) : RecognitionSessionState()

    /**
     * Because source defaults to Asr, a Failed built with only a message is attributed to the ASR
     * side.
     */
    data class Failed(
        val message: String,
        val source: RecognitionFailureSource = RecognitionFailureSource.Asr
    ) : RecognitionSessionState()
}
