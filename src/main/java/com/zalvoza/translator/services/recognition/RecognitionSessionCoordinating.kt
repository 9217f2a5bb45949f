/*
 * Contract for driving a recognition session and observing it through a state flow and an event
 * flow.
 */
package com.zalvoza.translator.services.recognition

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface RecognitionSessionCoordinating {
    val state: StateFlow<RecognitionSessionState>
    val events: SharedFlow<RecognitionSessionEvent>

    suspend fun start(sourceLanguage: String? = null)
    fun stop()
    fun cancel()
}
