/*
 * Models the five states of the recognition runtime as a sealed set, so a when-expression over it
 * must handle every state.
 */
package com.zalvoza.translator.services.recognition

sealed interface RecognitionRuntimeState {
    data object Idle : RecognitionRuntimeState
    data object Starting : RecognitionRuntimeState
    /**
     * A null taskID is allowed, so Running does not guarantee a task ID.
     */
    data class Running(val taskID: String?) : RecognitionRuntimeState
    data object Cleaning : RecognitionRuntimeState
    data class Failed(val failure: RecognitionRuntimeFailure) : RecognitionRuntimeState
}
