/*
 * A sealed set of events a recognition dialog can report, so a when over the kind can be
 * exhaustive without an else branch.
 */
package com.zalvoza.translator.services.recognition

sealed interface FunAsrDialogEventKind {
    data class TranscriberStarted(val taskID: String?) : FunAsrDialogEventKind
    data object VadStarted : FunAsrDialogEventKind
    data class SentenceStarted(val sentenceID: String) : FunAsrDialogEventKind
    data class Partial(val sentence: FunAsrSentence) : FunAsrDialogEventKind
    data class SentenceEnded(val sentence: FunAsrSentence) : FunAsrDialogEventKind
    data object Completed : FunAsrDialogEventKind
    data class SpeechActivityChanged(val isActive: Boolean) : FunAsrDialogEventKind
    /**
     * Failures are delivered as an event rather than thrown.
     */
    data class Failed(val failure: RecognitionRuntimeFailure) : FunAsrDialogEventKind
}
