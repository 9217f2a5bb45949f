/*
 * Holds the mutable snapshot of a correction session: recognition state, the live transcript, the
 * collected segments, whether speech is active, the audio spectrum level and optional status and
 * inactivity notices.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionSessionState

/**
 * statusMessage has no default, so every construction must pass it, unlike audioSpectrum and
 * inactivityNoticeMessage.
 */
data class CorrectionSessionState(
    var recognitionState: RecognitionSessionState,
    var currentTranscript: String?,
    var segments: List<CorrectionSegment>,
    var isSpeechActive: Boolean,
    var audioSpectrum: AudioSpectrumSnapshot = AudioSpectrumSnapshot.idle,
    var statusMessage: String?,
    var inactivityNoticeMessage: String? = null
) {
    companion object {
        /**
         * Starting state with no transcript, no segments, speech inactive and an idle spectrum.
         */
        val idle = CorrectionSessionState(
            recognitionState = RecognitionSessionState.Idle,
            currentTranscript = null,
            segments = emptyList(),
            isSpeechActive = false,
            audioSpectrum = AudioSpectrumSnapshot.idle,
            inactivityNoticeMessage = null,
            statusMessage = null
        )
    }
}
