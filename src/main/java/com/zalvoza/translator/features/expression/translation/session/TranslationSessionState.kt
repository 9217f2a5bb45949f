/*
 * Holds everything a translation session shows: recognition status, the live transcript, the
 * segment list, the last detected language, whether speech is active, the audio spectrum, and the
 * status and inactivity messages.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionSessionState

data class TranslationSessionState(
    var recognitionState: RecognitionSessionState,
    var currentTranscript: String?,
    var segments: List<TranslationSegment>,
    var detectedLanguage: String?,
    var isSpeechActive: Boolean,
    var audioSpectrum: AudioSpectrumSnapshot = AudioSpectrumSnapshot.idle,
    var statusMessage: String?,
    var inactivityNoticeMessage: String? = null,
) {
    companion object {
        /**
         * The starting value with no session activity: Idle recognition, no segments, no messages
         * and an idle spectrum.
         */
        val idle: TranslationSessionState =
            TranslationSessionState(
                recognitionState = RecognitionSessionState.Idle,
                currentTranscript = null,
                segments = emptyList(),
                detectedLanguage = null,
                isSpeechActive = false,
                audioSpectrum = AudioSpectrumSnapshot.idle,
                statusMessage = null,
                inactivityNoticeMessage = null,
            )
    }
}
