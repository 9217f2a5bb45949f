/*
 * Snapshot published after every change: recognition status, the round's phase and item ID, latest
 * transcripts, matched source token IDs, score and live spectrum. didReachInactivityTimeout stays
 * true after a silence exit until the coordinator clears it.
 */
package com.zalvoza.translator.features.scenariopractice.session

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionSessionState

data class ScenarioPracticeFollowReadingState(
    val recognitionState: RecognitionSessionState = RecognitionSessionState.Idle,
    val phase: ScenarioPracticeFollowReadingPhase = ScenarioPracticeFollowReadingPhase.Idle,
    val currentExerciseID: String? = null,
    val currentRoundID: String? = null,
    val latestPreviewTranscriptText: String? = null,
    val latestFinalTranscriptText: String? = null,
    val matchedSourceTokenIDs: Set<Int> = emptySet(),
    val result: ScenarioPracticeFollowReadingResult? = null,
    val audioSpectrum: AudioSpectrumSnapshot = AudioSpectrumSnapshot.idle,
    val didReachInactivityTimeout: Boolean = false,
)
