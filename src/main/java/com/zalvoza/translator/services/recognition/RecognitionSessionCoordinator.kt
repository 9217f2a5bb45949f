/*
 * Merges an audio input provider and an ASR service into a single recognition session state and a
 * single event stream. Constructor-launched collectors send recording states, audio errors and ASR
 * events into handleAudioState and handleAsrState. Those handlers update the cached per-component
 * states under stateMutex and publish the result of combineState. start acquires a
 * foreground-service lease and then launches audio and ASR startup side by side. stop marks the
 * session Cleaning and stops audio, then ASR. startGeneration is bumped by every start, stop and
 * component failure so that a stale ASR start can detect it has been superseded, and the lease is
 * released once the session reaches Idle or Failed, or on cancel.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.asr.ASRServiceError
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.asr.ASRServiceProtocol
import com.zalvoza.translator.services.asr.ASRSessionState
import com.zalvoza.translator.services.audio.core.AudioInputError
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.concurrent.CancellationException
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every mutable field below except foregroundServiceLease is read and written only while holding
 * stateMutex; the lease is also guarded by the object monitor because cancel releases it without
 * taking the mutex.
 */
class RecognitionSessionCoordinator internal constructor(
    private val audioInputProvider: AudioInputProvider,
    private val asrService: ASRServiceProtocol,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val foregroundServiceKeeper: RecognitionForegroundServiceKeeping = NoopRecognitionForegroundServiceKeeper,
) : RecognitionSessionCoordinating {
    /**
     * combineState reads hasActiveStart and isStopping, whose initializers have not run yet at
     * this point, so both are still false here.
     */
    private val mutableState = MutableStateFlow<RecognitionSessionState>(
        combineState(audioInputProvider.recordingState.value, asrService.connectionState),
    )
    override val state: StateFlow<RecognitionSessionState> = mutableState.asStateFlow()

    /**
     * Events are sent with tryEmit; with 64 buffered slots a slow subscriber can fall behind by
     * that many before further events are dropped rather than suspending the emitter.
     */
    private val mutableEvents = MutableSharedFlow<RecognitionSessionEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<RecognitionSessionEvent> = mutableEvents.asSharedFlow()

    private val stateMutex = Mutex()
    private var audioState: AudioInputState = audioInputProvider.recordingState.value
    private var asrState: ASRSessionState = asrService.connectionState
    private var hasActiveStart = false
    private var isStopping = false
    /**
     * Set only when stopRecording throws during a stop; until the next start or stop clears it,
     * non-Idle audio states from the provider are ignored.
     */
    private var didForceAudioIdleAfterStopFailure = false
    private var audioJob: Job? = null
    private var audioErrorJob: Job? = null
    private var asrJob: Job? = null
    /**
     * The ASR start coroutine captures this value and proceeds only if it is unchanged, so any
     * stop, failure or newer start in between cancels that pending start.
     */
    private var startGeneration = 0
    private var foregroundServiceLease: RecognitionForegroundServiceLease? = null

    init {
        // UNDISPATCHED makes each collector subscribe on the constructing thread before the
        // constructor returns, so updates emitted right after construction are not missed.
        audioJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            audioInputProvider.recordingState.collect { handleAudioState(it) }
        }
        audioErrorJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            audioInputProvider.audioErrors.collect { handleAudioError(it) }
        }
        asrJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            asrService.eventFlow.collect { handleAsrEvent(it) }
        }
    }

    /**
     * Does nothing unless the session is Idle or Failed; a lease failure publishes a
     * ForegroundService failure and returns without bumping the generation.
     */
    override suspend fun start(sourceLanguage: String?) {
        val generation = stateMutex.withLock {
            // This return leaves start itself, because withLock is inline.
            if (!canStart(mutableState.value)) {
                return
            }
            val lease = try {
                foregroundServiceKeeper.acquire()
            } catch (error: Throwable) {
                publishStateLocked(
                    RecognitionSessionState.Failed(
                        error.message ?: error.toString(),
                        RecognitionFailureSource.ForegroundService,
                    ),
                )
                return
            }
            startGeneration += 1
            hasActiveStart = true
            isStopping = false
            didForceAudioIdleAfterStopFailure = false
            synchronized(this@RecognitionSessionCoordinator) { foregroundServiceLease = lease }
            // Setting both components to Starting makes combineState yield Starting(Starting,
            // Starting) before either component has reported anything.
            audioState = AudioInputState.Starting
            asrState = ASRSessionState.Starting
            publishStateLocked(combineState(audioState, asrState))
            startGeneration
        }

        // Any non-cancellation error from startRecording becomes an audio Failed state, which then
        // stops ASR through handleAudioState.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                audioInputProvider.startRecording()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleAudioState(AudioInputState.Failed(error.message ?: error.toString()))
            }
        }

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Example: start captures generation 3; if audio startup has already failed and bumped
            // the counter to 4, or the state is no longer Starting, asrService.start is never
            // called.
            if (!isStartGenerationActive(generation)) return@launch
            try {
                asrService.start(sourceLanguage)
            } catch (error: CancellationException) {
                throw error
            } catch (_: ASRServiceError.StartupInterrupted) {
                // 启动被主动打断时不按失败处理。
            } catch (error: Exception) {
                handleAsrState(ASRSessionState.Failed(error.message ?: error.toString()))
            }
        }
    }

    /**
     * Returns immediately and does the work in a launched coroutine; once the state is Idle, a
     * call has no effect.
     */
    override fun stop() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            stateMutex.withLock {
                if (mutableState.value == RecognitionSessionState.Idle) return@launch
                // Bumping the generation invalidates any ASR start still waiting in start, and
                // isStopping is what later lets combineState report Idle.
                startGeneration += 1
                isStopping = true
                hasActiveStart = false
                didForceAudioIdleAfterStopFailure = false
                audioState = AudioInputState.Cleaning
                asrState = ASRSessionState.Cleaning
                publishStateLocked(combineState(audioState, asrState))
            }
            try {
                audioInputProvider.stopRecording()
            } catch (error: CancellationException) {
                // ASR is stopped on every exit path, including cancellation and a failing cleanup
                // handler, before the error propagates.
                asrService.stop()
                throw error
            } catch (error: Throwable) {
                try {
                    // An audio stop failure is treated as the audio having stopped, so the session
                    // can still settle to Idle once ASR reaches Idle.
                    handleAudioStopCleanupFailure(error)
                } catch (cleanupError: Throwable) {
                    asrService.stop()
                    throw cleanupError
                }
            }
            asrService.stop()
        }
    }

    private suspend fun isStartGenerationActive(generation: Int): Boolean = stateMutex.withLock {
        generation == startGeneration && mutableState.value is RecognitionSessionState.Starting
    }

    /**
     * Unlike stop, this runs synchronously: it releases the lease at once, fires an audio stop
     * whose errors are discarded, stops ASR, and then cancels the three collectors so later
     * component updates no longer reach this coordinator.
     */
    override fun cancel() {
        if (mutableState.value != RecognitionSessionState.Idle) {
            releaseForegroundServiceLease()
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runCatching { audioInputProvider.stopRecording() }
            }
            asrService.stop()
        }
        audioJob?.cancel()
        audioJob = null
        audioErrorJob?.cancel()
        audioErrorJob = null
        asrJob?.cancel()
        asrJob = null
    }

    /**
     * Each update runs in its own coroutine, so a collector is not held up while the mutex is
     * busy.
     */
    private fun handleAudioState(nextState: AudioInputState) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var failed = false
            stateMutex.withLock {
                // While Failed, component states are only recorded, so the failure stays visible
                // until the next start or stop.
                if (mutableState.value is RecognitionSessionState.Failed) {
                    audioState = nextState
                    return@withLock
                }
                // Prevents a late Running or Cleaning from the provider from reviving audio after
                // it was forced Idle; an Idle update is still accepted.
                if (didForceAudioIdleAfterStopFailure && nextState != AudioInputState.Idle) {
                    return@withLock
                }
                audioState = nextState
                if (nextState is AudioInputState.Failed) {
                    startGeneration += 1
                    hasActiveStart = false
                    failed = true
                    publishStateLocked(
                        RecognitionSessionState.Failed(
                            nextState.message,
                            RecognitionFailureSource.Audio,
                        ),
                    )
                } else {
                    publishStateLocked(combineState(audioState, asrState))
                }
            }
            // ASR is stopped after the lock is released, so the mutex is not held during the
            // service call.
            if (failed) {
                asrService.stop()
            }
        }
    }

    /**
     * Every ASR event is forwarded to subscribers unchanged; only connection state changes also
     * drive the session state.
     */
    private fun handleAsrEvent(event: ASRServiceEvent) {
        mutableEvents.tryEmit(RecognitionSessionEvent.AsrEvent(event))
        if (event is ASRServiceEvent.ConnectionStateChanged) {
            handleAsrState(event.state)
        }
    }

    private fun handleAudioError(error: AudioInputError) {
        handleAudioState(AudioInputState.Failed(getDescription(error)))
    }

    private suspend fun handleAudioStopCleanupFailure(error: Throwable) {
        stateMutex.withLock {
            // Acts only while a stop is in progress and the session has not failed; otherwise the
            // error is dropped without logging.
            if (!isStopping || mutableState.value is RecognitionSessionState.Failed) {
                return
            }
            recordAudioStopCleanupFailure(error)
            didForceAudioIdleAfterStopFailure = true
            audioState = AudioInputState.Idle
            publishStateLocked(combineState(audioState, asrState))
        }
    }

    private fun recordAudioStopCleanupFailure(error: Throwable) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Recognition,
                level = AppLogLevel.Error,
                name = "音频停止清理失败",
                message = "识别音频停止清理失败，按已停止处理",
                fields = AppLogField.errorSummary(error),
            ),
        )
    }

    /**
     * Mirrors handleAudioState: an ASR failure bumps the generation, publishes Failed with the Asr
     * source, and then stops audio outside the lock.
     */
    private fun handleAsrState(nextState: ASRSessionState) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var failed = false
            stateMutex.withLock {
                if (mutableState.value is RecognitionSessionState.Failed) {
                    asrState = nextState
                    return@withLock
                }
                asrState = nextState
                if (nextState is ASRSessionState.Failed) {
                    startGeneration += 1
                    hasActiveStart = false
                    failed = true
                    publishStateLocked(
                        RecognitionSessionState.Failed(
                            nextState.message,
                            RecognitionFailureSource.Asr,
                        ),
                    )
                } else {
                    publishStateLocked(combineState(audioState, asrState))
                }
            }
            if (failed) {
                stopAudioBestEffort("asr failure")
            }
        }
    }

    /**
     * Non-cancellation errors are only logged, because the session has already been published as
     * Failed.
     */
    private suspend fun stopAudioBestEffort(reason: String) {
        try {
            audioInputProvider.stopRecording()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Recognition,
                    level = AppLogLevel.Error,
                    name = "音频停止失败",
                    message = "识别音频停止失败，识别按失败处理",
                    fields = listOf(AppLogField.string("停止原因", reason)) + AppLogField.errorSummary(error),
                ),
            )
        }
    }

    /**
     * A state equal to the current one emits no event and does not release the lease; reaching
     * Idle or Failed releases it.
     */
    private fun publishStateLocked(nextState: RecognitionSessionState) {
        if (mutableState.value == nextState) return
        mutableState.value = nextState
        if (nextState == RecognitionSessionState.Idle || nextState is RecognitionSessionState.Failed) {
            releaseForegroundServiceLease()
        }
        mutableEvents.tryEmit(RecognitionSessionEvent.StateChanged(nextState))
    }

    /**
     * Swapping the field to null under the monitor means each acquired lease is released at most
     * once, even when cancel and publishStateLocked race; release itself runs outside the monitor.
     */
    private fun releaseForegroundServiceLease() {
        val lease = synchronized(this) {
            val current = foregroundServiceLease
            foregroundServiceLease = null
            current
        } ?: return
        lease.release()
    }

    private fun canStart(state: RecognitionSessionState): Boolean =
        state == RecognitionSessionState.Idle || state is RecognitionSessionState.Failed

    /**
     * Branch order sets precedence: an audio failure wins over an ASR failure, then Cleaning, then
     * Running. Examples: audio Idle with ASR Cleaning gives Cleaning. Both Idle while isStopping
     * gives Idle and clears isStopping. Both Idle after a start that is still active gives
     * Starting, not Idle.
     */
    private fun combineState(
        audioState: AudioInputState,
        asrState: ASRSessionState,
    ): RecognitionSessionState = when {
        audioState is AudioInputState.Failed ->
            RecognitionSessionState.Failed(audioState.message, RecognitionFailureSource.Audio)

        asrState is ASRSessionState.Failed ->
            RecognitionSessionState.Failed(asrState.message, RecognitionFailureSource.Asr)

        audioState == AudioInputState.Cleaning || asrState == ASRSessionState.Cleaning ->
            RecognitionSessionState.Cleaning(audioState, asrState)

        audioState == AudioInputState.Running && asrState is ASRSessionState.Running ->
            RecognitionSessionState.Running(asrState.sessionID)

        audioState == AudioInputState.Idle && asrState == ASRSessionState.Idle && !hasActiveStart && !isStopping ->
            RecognitionSessionState.Idle

        // This branch mutates isStopping, so combineState must only be called while holding
        // stateMutex.
        audioState == AudioInputState.Idle && asrState == ASRSessionState.Idle && isStopping -> {
            isStopping = false
            RecognitionSessionState.Idle
        }

        else -> RecognitionSessionState.Starting(audioState, asrState)
    }

    private fun getDescription(error: AudioInputError): String = when (error) {
        is AudioInputError.CaptureRecoveryFailed -> error.message
    }
}
