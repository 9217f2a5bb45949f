/*
 * Turns a Jieli capture channel into the app's audio input: startRecording acquires a capture
 * lease with a sink that turns PCM blocks into frames, stopRecording releases it, and channel
 * events end the capture on failure or disconnect. Start, stop and event handling each run under
 * one mutex and share the lease, a per-capture token and a generation counter, which together let
 * late PCM and stale events be dropped. State is published through a StateFlow; frames and errors
 * go through SharedFlows via tryEmit, which never suspends.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.core.AudioInputError
import com.zalvoza.translator.services.audio.core.AudioInputFrame
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.services.audio.core.RecognitionDiagnosticsConfigurable
import com.zalvoza.translator.services.recognition.JieliCaptureChannel
import com.zalvoza.translator.services.recognition.JieliCaptureEvent
import com.zalvoza.translator.services.recognition.JieliCaptureLease
import com.zalvoza.translator.services.recognition.JieliCapturePCMOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JieliCaptureAudioInputProvider(
    internal val captureChannel: JieliCaptureChannel,
    private val frameAdapter: JieliPcmFrameAdapter = JieliPcmFrameAdapter(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : AudioInputProvider, RecognitionDiagnosticsConfigurable {
    override val audioFrames: SharedFlow<AudioInputFrame> = MutableSharedFlow(extraBufferCapacity = 16)
    override val audioErrors: SharedFlow<AudioInputError> = MutableSharedFlow(extraBufferCapacity = 16)
    override val recordingState: StateFlow<AudioInputState> = MutableStateFlow(AudioInputState.Idle)

    /**
     * The public flows have read-only types, so these casts recover the mutable instances used for
     * emitting.
     */
    private val audioFrameSubject = audioFrames as MutableSharedFlow
    private val audioErrorSubject = audioErrors as MutableSharedFlow
    private val recordingStateSubject = recordingState as MutableStateFlow
    private val operationMutex = Mutex()
    private var activeLease: JieliCaptureLease? = null
    private var activeToken: Any? = null
    private var activeGeneration: Long = 0L
    private var traceID: String? = null

    init {
        // This first generation check runs outside the mutex on the channel's calling thread. Only
        // Failed and DeviceDisconnected end a capture; Spectrum events are ignored.
        captureChannel.setOnEvent { generation, event ->
            // Events from an earlier capture generation are ignored.
            if (generation == activeGeneration && (event is JieliCaptureEvent.Failed || event is JieliCaptureEvent.DeviceDisconnected)) {
                scope.launch {
                    operationMutex.withLock {
                        // Rechecked under the lock because a stop or new start may have run first.
                        // For example, if a start moved the generation from 3 to 4, a failure for
                        // 3 is discarded; a null lease means stopRecording already released it.
                        if (generation != activeGeneration || activeLease == null) return@launch
                        // The lease is dropped without a release call. Clearing the token makes
                        // the sink ignore any further PCM from this capture.
                        activeLease = null
                        activeToken = null
                        when (event) {
                            is JieliCaptureEvent.Failed -> {
                                recordingStateSubject.value = AudioInputState.Failed(event.failure.message)
                                audioErrorSubject.tryEmit(AudioInputError.CaptureRecoveryFailed(event.failure.message))
                            }
                            // A disconnect returns to Idle and emits no error.
                            JieliCaptureEvent.DeviceDisconnected -> recordingStateSubject.value = AudioInputState.Idle
                            is JieliCaptureEvent.Spectrum -> Unit
                        }
                    }
                }
            }
        }
    }

    override fun configureRecognitionDiagnostics(traceID: String?) {
        this.traceID = traceID
    }

    override suspend fun startRecording() {
        operationMutex.withLock {
            // A start while a lease is held does nothing, so repeated calls never open a second
            // capture.
            if (activeLease != null) return
            recordingStateSubject.value = AudioInputState.Starting
            // Each start gets a new generation for matching events and a fresh token that the sink
            // compares by identity.
            activeGeneration += 1
            val generation = activeGeneration
            val token = Any()
            activeToken = token
            try {
                // PCM arriving after this capture was stopped or replaced is dropped.
                val output = JieliCapturePCMOutput.Sink { block ->
                    if (block.isEmpty() || activeToken !== token) return@Sink
                    audioFrameSubject.tryEmit(frameAdapter.adapt(block))
                }
                activeLease = captureChannel.acquireCapture(generation, output)
                recordingStateSubject.value = AudioInputState.Running
            } catch (error: Throwable) {
                // The generation stays incremented and no lease is kept, so a later start can
                // retry. The error is rethrown to the caller.
                activeToken = null
                recordingStateSubject.value = AudioInputState.Failed(error.message ?: error.toString())
                throw error
            }
        }
    }

    override suspend fun stopRecording() {
        operationMutex.withLock {
            // With no lease, the state is still forced to Idle, for example after a failed start
            // left it Failed.
            val lease = activeLease ?: run {
                recordingStateSubject.value = AudioInputState.Idle
                return
            }
            // The lease and token are cleared before the release, so PCM arriving meanwhile is
            // dropped and a failure event for this generation finds no lease.
            activeLease = null
            activeToken = null
            recordingStateSubject.value = AudioInputState.Cleaning
            try {
                captureChannel.releaseCaptureWithResult(lease)
            } catch (error: Throwable) {
                // Even if the release throws, the state returns to Idle and the lease stays
                // forgotten before the error propagates.
                recordingStateSubject.value = AudioInputState.Idle
                throw error
            }
            recordingStateSubject.value = AudioInputState.Idle
        }
    }
}
