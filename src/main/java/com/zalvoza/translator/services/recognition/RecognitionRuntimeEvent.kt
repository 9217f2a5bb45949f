/*
 * Defines the closed set of events a recognition runtime emits: state changes, preview and final
 * transcripts, per-sentence speech boundaries, spectrum snapshots, activity toggles and failures,
 * so that a `when` over them can be exhaustive.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot

sealed interface RecognitionRuntimeEvent {

    data class StateChanged(val state: RecognitionRuntimeState) : RecognitionRuntimeEvent

    data class TranscriptPreview(val transcript: RecognitionTranscript) : RecognitionRuntimeEvent

    data class TranscriptFinal(val transcript: RecognitionTranscript) : RecognitionRuntimeEvent

    /**
     * The audio offset is nullable, so a consumer must accept a speech boundary that carries only
     * its sentenceID.
     */
    data class SpeechStarted(
        val sentenceID: String,
        val audioStartMillis: Int?,
    ) : RecognitionRuntimeEvent

    data class SpeechStopped(
        val sentenceID: String,
        val audioEndMillis: Int?,
    ) : RecognitionRuntimeEvent

    data class Spectrum(val spectrum: AudioSpectrumSnapshot) : RecognitionRuntimeEvent

    data class SpeechActivityChanged(val isActive: Boolean) : RecognitionRuntimeEvent

    data class Failed(val failure: RecognitionRuntimeFailure) : RecognitionRuntimeEvent
}
