/*
 * Session coordinator that never recognizes speech. Every start publishes a Failed audio state
 * with the configured message, and stop or cancel return it to Idle. Each change updates the state
 * flow and also emits a StateChanged event through a single publish path.
 */
package com.zalvoza.translator.services.recognition

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class UnavailableRecognitionSessionCoordinator(
    private val message: String = "当前音频后端不支持语音识别",
) : RecognitionSessionCoordinating {

    private val mutableState = MutableStateFlow<RecognitionSessionState>(RecognitionSessionState.Idle)
    /**
     * tryEmit uses one spare buffer slot. If that slot is still full because a collector is slow,
     * the event is dropped while the state still updates.
     */
    private val mutableEvents = MutableSharedFlow<RecognitionSessionEvent>(extraBufferCapacity = 1)

    override val state: StateFlow<RecognitionSessionState> = mutableState.asStateFlow()
    override val events: SharedFlow<RecognitionSessionEvent> = mutableEvents.asSharedFlow()

    override suspend fun start(sourceLanguage: String?) {
        publish(RecognitionSessionState.Failed(message = message, source = RecognitionFailureSource.Audio))
    }

    override fun stop() {
        // Skipping when already Idle avoids a duplicate Idle event.
        if (mutableState.value != RecognitionSessionState.Idle) {
            publish(RecognitionSessionState.Idle)
        }
    }

    override fun cancel() {
        stop()
    }

    private fun publish(state: RecognitionSessionState) {
        mutableState.value = state
        mutableEvents.tryEmit(RecognitionSessionEvent.StateChanged(state))
    }
}
