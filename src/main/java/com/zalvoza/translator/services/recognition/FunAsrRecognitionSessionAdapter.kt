/*
 * Bridges a shared recognition runtime to the recognition-session interface by turning runtime
 * events into session state updates and wrapped ASR events. Runtime state changes pass through
 * toSessionState and then publishState, which writes the state flow before emitting a StateChanged
 * event. Every other runtime event is repackaged as an ASRServiceEvent and emitted. start checks
 * the network, then capture access, then starts the client, and publishes a Failed state locally
 * when a check fails. stop and cancel hand work to the client from the adapter's own scope, and
 * cancel also ends event collection.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.asr.ASRServerError
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.asr.ASRSessionState
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.asr.ASRTranscriptPreview
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.services.network.NetworkReachabilityProviding
import com.zalvoza.translator.services.network.NetworkReachabilityStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Recognition coordinator boundary backed by FunASR.
 *
 * It maps the shared recognition runtime's state and events to recognition session state plus
 * ASR event payloads.
 */
class FunAsrRecognitionSessionAdapter(
    private val client: SharedRecognitionClient,
    private val capturePreflight: AudioCapturePreflightChecking,
    private val networkReachability: NetworkReachabilityProviding,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : RecognitionSessionCoordinating {
    /**
     * Holds the latest session state, starting at Idle. It changes only through publishState,
     * which keeps state reads and StateChanged events in step.
     */
    private val mutableState = MutableStateFlow<RecognitionSessionState>(RecognitionSessionState.Idle)
    /**
     * There is no replay, so collectors see only events emitted after they subscribe. The 64 extra
     * slots let tryEmit succeed without suspending while collectors lag.
     */
    private val mutableEvents = MutableSharedFlow<RecognitionSessionEvent>(extraBufferCapacity = 64)
    /**
     * Set in init and cleared by cancel, so a second cancel finds null and does nothing.
     */
    private var eventJob: Job? = null

    override val state: StateFlow<RecognitionSessionState> = mutableState.asStateFlow()
    override val events: SharedFlow<RecognitionSessionEvent> = mutableEvents.asSharedFlow()

    init {
        // Runtime events are collected from construction on, before any session starts.
        eventJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // This single collector handles runtime events one at a time, in arrival order.
            client.events.collect { handle(it) }
        }
    }

    /**
     * Each failed check publishes Failed and returns, so the later steps never run.
     */
    override suspend fun start(sourceLanguage: String?) {
        // Without network the session fails before capture access is requested.
        if (networkReachability.currentStatus != NetworkReachabilityStatus.Available) {
            publishFailure("当前网络不可用，请检查网络后重试", RecognitionFailureSource.Asr)
            return
        }
        when (val status = capturePreflight.requestCaptureAccess()) {
            // Ready falls through to starting the client.
            AudioCapturePreflightStatus.Ready -> Unit
            is AudioCapturePreflightStatus.Unavailable -> {
                // The preflight message becomes the Failed state's message, attributed to Audio
                // rather than Asr.
                publishFailure(status.message, RecognitionFailureSource.Audio)
                return
            }
        }
        try {
            // Runtime states reached during startup arrive through the collector started in init,
            // not from this call's return.
            client.start()
        } catch (cancelled: SharedRecognitionRuntimeException.StartupInterrupted) {
            // A stop or release interrupted the pending start; no failure is published.
        } catch (runtime: SharedRecognitionRuntimeException.PermanentlyReleased) {
            // Falls back to toString when the exception has no message, so the Failed state always
            // gets non-null text.
            publishFailure(runtime.message ?: runtime.toString(), RecognitionFailureSource.Asr)
        } catch (error: Throwable) {
            // Any other startup error is ignored here.
        }
    }

    override fun stop() {
        // Launching lets a non-suspending caller trigger the suspending client stop. UNDISPATCHED
        // starts that stop immediately on the calling thread rather than after a dispatch.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { client.stop() }
    }

    override fun cancel() {
        stop()
        // The stop coroutine runs in scope, not in eventJob, so cancelling collection does not
        // cancel the stop. Runtime events after this point are no longer mapped into state or
        // events.
        eventJob?.cancel()
        eventJob = null
    }

    /**
     * A runtime Failed event is only forwarded as an ASR error. The session Failed state comes
     * from a separate StateChanged event through toSessionState.
     */
    private fun handle(event: RecognitionRuntimeEvent) {
        // sentenceID fills both eventID and itemID, and a missing speech start or end time becomes 0.
        when (event) {
            is RecognitionRuntimeEvent.StateChanged -> publishState(event.state.toSessionState())
            is RecognitionRuntimeEvent.TranscriptPreview -> publishAsr(
                ASRServiceEvent.TranscriptPreviewUpdated(
                    ASRTranscriptPreview(
                        text = event.transcript.text,
                        language = event.transcript.language,
                        eventID = event.transcript.sentenceID,
                        itemID = event.transcript.sentenceID,
                    ),
                ),
            )

            is RecognitionRuntimeEvent.TranscriptFinal -> publishAsr(
                ASRServiceEvent.TranscriptFinalized(
                    ASRTranscriptFinal(
                        text = event.transcript.text,
                        language = event.transcript.language,
                        eventID = event.transcript.sentenceID,
                        itemID = event.transcript.sentenceID,
                        beginTimeMillis = event.transcript.beginTimeMillis,
                        endTimeMillis = event.transcript.endTimeMillis,
                    ),
                ),
            )

            is RecognitionRuntimeEvent.SpeechStarted -> publishAsr(
                ASRServiceEvent.SpeechStarted(
                    itemID = event.sentenceID,
                    audioStartMS = event.audioStartMillis ?: 0,
                ),
            )

            is RecognitionRuntimeEvent.SpeechStopped -> publishAsr(
                ASRServiceEvent.SpeechStopped(
                    itemID = event.sentenceID,
                    audioEndMS = event.audioEndMillis ?: 0,
                ),
            )

            is RecognitionRuntimeEvent.SpeechActivityChanged -> publishAsr(
                ASRServiceEvent.SpeechActivityChanged(event.isActive),
            )

            is RecognitionRuntimeEvent.Spectrum -> publishAsr(
                ASRServiceEvent.AudioSpectrumUpdated(event.spectrum),
            )

            is RecognitionRuntimeEvent.Failed -> publishAsr(
                ASRServiceEvent.Error(
                    ASRServerError(
                        message = event.failure.message,
                        type = event.failure.source.name,
                        code = event.failure.code,
                        null,
                        null,
                    ),
                ),
            )
        }
    }

    /**
     * Maps runtime phases one to one. Starting and Cleaning set both the audio and ASR sub-states
     * to the same phase, and Running carries the runtime task ID as the session ID.
     */
    private fun RecognitionRuntimeState.toSessionState(): RecognitionSessionState {
        return when (this) {
            RecognitionRuntimeState.Idle -> RecognitionSessionState.Idle
            RecognitionRuntimeState.Starting -> RecognitionSessionState.Starting(
                audioState = AudioInputState.Starting,
                asrState = ASRSessionState.Starting,
            )

            is RecognitionRuntimeState.Running -> RecognitionSessionState.Running(sessionID = taskID)
            RecognitionRuntimeState.Cleaning -> RecognitionSessionState.Cleaning(
                audioState = AudioInputState.Cleaning,
                asrState = ASRSessionState.Cleaning,
            )

            is RecognitionRuntimeState.Failed -> RecognitionSessionState.Failed(
                message = failure.message,
                source = when (failure.source) {
                    RecognitionRuntimeFailureSource.Audio -> RecognitionFailureSource.Audio
                    RecognitionRuntimeFailureSource.ForegroundService -> RecognitionFailureSource.ForegroundService
                    // Runtime failures share the Asr source, so a Failed state caused by a Runtime
                    // failure looks the same to callers as an ASR failure.
                    RecognitionRuntimeFailureSource.Asr,
                    RecognitionRuntimeFailureSource.Runtime,
                    -> RecognitionFailureSource.Asr
                },
            )
        }
    }

    private fun publishState(state: RecognitionSessionState) {
        // Skips equal states, so repeated runtime reports such as two Idle states in a row produce
        // only one StateChanged event.
        if (mutableState.value == state) return
        mutableState.value = state
        // The state is written before emitting, so a collector that reads state on receipt sees
        // the new value. The result of tryEmit is not checked.
        mutableEvents.tryEmit(RecognitionSessionEvent.StateChanged(state))
    }

    private fun publishAsr(event: ASRServiceEvent) {
        // ASR events bypass the state flow and are not de-duplicated.
        mutableEvents.tryEmit(RecognitionSessionEvent.AsrEvent(event))
    }

    private fun publishFailure(
        message: String,
        source: RecognitionFailureSource,
    ) {
        // Local failures go through publishState, so they share its de-duplication and appear both
        // in state and as a StateChanged event.
        publishState(RecognitionSessionState.Failed(message, source))
    }
}
