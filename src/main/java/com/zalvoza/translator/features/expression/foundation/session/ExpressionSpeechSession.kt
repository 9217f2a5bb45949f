/*
 * Wraps a recognition service so callers can start and stop recognition and get a callback after a
 * stretch of silence while recognition is running. On construction it begins collecting the
 * service's event stream in the given scope. Each event first adjusts an inactivity timer, then
 * goes to the session-event callback, and ASR events also go to the service-event callback. The
 * timer is armed when the state becomes Running or speech stops, and cancelled when speech starts,
 * the session finishes or errors, or the state leaves Running. cancel() stops both the timer and
 * the event collection.
 */
package com.zalvoza.translator.features.expression.foundation.session

import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.audio.utils.SpeechInactivityTimer

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExpressionSpeechSession(
    private val service: RecognitionSessionCoordinating,
    private val scope: CoroutineScope,
    inactivityTimeoutMillis: Long = 5.minutes.inWholeMilliseconds,
    callbackDispatcher: CoroutineDispatcher = Dispatchers.Unconfined,
    sleep: suspend (Long) -> Unit = { delay(it) },
    private val onInactivityTimeout: () -> Unit = {},
    private val onRecognitionSessionEvent: (RecognitionSessionEvent) -> Unit = {},
    private val onServiceEvent: (ASRServiceEvent) -> Unit = {},
) {
    // The timer shares the session's scope and runs its callback on callbackDispatcher; sleep does
    // the waiting and defaults to a coroutine delay.
    private val inactivityTimer = SpeechInactivityTimer(
        scope = scope,
        timeoutMillis = inactivityTimeoutMillis,
        callbackDispatcher = callbackDispatcher,
        sleep = sleep,
    )
    // UNDISPATCHED runs the collection at once on the constructing thread until its first
    // suspension, instead of waiting for the scope's dispatcher to start it.
    private val eventJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        service.events.collect(::handleServiceEvent)
    }

    // Calls onBeforeStart, then awaits service.start; a failure other than cancellation cancels
    // the pending timer and goes to onStartFailure instead of being thrown.
    suspend fun startRecognition(
        sourceLanguage: String?,
        onBeforeStart: () -> Unit = {},
        onStartFailure: (Throwable) -> Unit,
    ) {
        onBeforeStart()
        try {
            service.start(sourceLanguage)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            inactivityTimer.cancel()
            onStartFailure(error)
        }
    }

    fun stopRecognitionIfRunning(recognitionState: RecognitionSessionState) {
        when (recognitionState) {
            is RecognitionSessionState.Running -> service.stop()
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed,
            -> Unit
        }
    }

    // Unlike stopRecognitionIfRunning, this also stops a session that is still Starting; Idle,
    // Cleaning and Failed are left alone.
    fun stopRecognitionIfActive(recognitionState: RecognitionSessionState) {
        when (recognitionState) {
            is RecognitionSessionState.Running,
            is RecognitionSessionState.Starting,
            -> service.stop()
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed,
            -> Unit
        }
    }

    // Both must be cancelled, because the collection job otherwise keeps running in the scope and
    // keeps driving the timer and callbacks.
    fun cancel() {
        inactivityTimer.cancel()
        eventJob.cancel()
    }

    private fun handleServiceEvent(event: RecognitionSessionEvent) {
        updateInactivityTimer(event)
        onRecognitionSessionEvent(event)
        when (event) {
            is RecognitionSessionEvent.AsrEvent -> onServiceEvent(event.event)
            is RecognitionSessionEvent.StateChanged -> Unit
        }
    }

    // For example, Running arms the timer, SpeechStarted cancels it and SpeechStopped arms it
    // again, so the timeout measures silence after the last utterance; transcript, spectrum and
    // connection events leave it as it is.
    private fun updateInactivityTimer(event: RecognitionSessionEvent) {
        when (event) {
            is RecognitionSessionEvent.StateChanged -> when (val state = event.state) {
                is RecognitionSessionState.Running -> rescheduleInactivityTimeoutIfRunning()
                RecognitionSessionState.Idle,
                is RecognitionSessionState.Starting,
                is RecognitionSessionState.Cleaning,
                is RecognitionSessionState.Failed,
                -> inactivityTimer.cancel()
            }
            is RecognitionSessionEvent.AsrEvent -> when (val asrEvent = event.event) {
                is ASRServiceEvent.SpeechStarted -> inactivityTimer.cancel()
                is ASRServiceEvent.SpeechStopped -> rescheduleInactivityTimeoutIfRunning()
                ASRServiceEvent.SessionFinished,
                is ASRServiceEvent.Error,
                -> inactivityTimer.cancel()
                is ASRServiceEvent.ConnectionStateChanged,
                is ASRServiceEvent.SpeechActivityChanged,
                is ASRServiceEvent.TranscriptPreviewUpdated,
                is ASRServiceEvent.TranscriptFinalized,
                is ASRServiceEvent.AudioSpectrumUpdated,
                is ASRServiceEvent.TranscriptionFailed,
                -> Unit
            }
        }
    }

    // Arms the timer only while the service currently reports Running, so a SpeechStopped that
    // arrives after the session has ended does not start a countdown.
    private fun rescheduleInactivityTimeoutIfRunning() {
        if (service.state.value is RecognitionSessionState.Running) {
            inactivityTimer.schedule {
                // The session may have stopped while the timer was pending.
                if (service.state.value is RecognitionSessionState.Running) {
                    onInactivityTimeout()
                }
            }
        }
    }
}
