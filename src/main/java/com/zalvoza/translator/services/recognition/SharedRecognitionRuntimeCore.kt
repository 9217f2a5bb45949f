/*
 * Runs at most one speech recognition session at a time, tying together a foreground-service
 * lease, an audio capture lease and a Fun-ASR dialog. A new start preempts a session owned by
 * someone else. start registers a request token and installs the session under operationMutex. It
 * then acquires the foreground lease and launches capture acquisition in parallel with ASR
 * initialization and dialog start. After every suspension it checks that the session and token are
 * still current. SDK and capture callbacks reach the session through handleAsrEvent and
 * handleCaptureEvent, matched by generation. Session teardown always runs through cleanupLocked
 * with the mutex held, and shutdown makes the core refuse further starts.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class SharedRecognitionRuntimeCore(
    private val initializationConfigurationProvider: () -> FunAsrInitializationConfiguration,
    private val asrAdapter: FunAsrDialogAdapter,
    internal val captureChannel: JieliCaptureChannel,
    private val foregroundServiceKeeper: RecognitionForegroundServiceKeeping,
    private val scope: CoroutineScope,
    private val funAsrOperationDispatcher: CoroutineDispatcher,
    private val cleanupTimeoutMillis: Long,
    internal val startupTimeoutMillis: Long,
    private val logEvent: (AppLogEvent) -> Unit,
) {
    /**
     * Guards every mutable field here and in the active Session. The sinks and logEvent run while
     * it is held, and kotlinx Mutex is not reentrant, so a sink that calls back into a suspending
     * method of this core would wait forever.
     */
    private val operationMutex = Mutex()
    /**
     * Tracks per-owner start tokens. ensureCurrent asks it whether a start's token is still
     * current, and registerStop, invalidateAll and clearIfCurrent are called on the paths that end
     * or forbid sessions.
     */
    private val requestCoordinator = RecognitionRequestCoordinator()
    private var activeSession: Session? = null
    private var released = false
    /**
     * Survives across sessions, so a successful initialize is not repeated for later starts. A
     * failed one leaves it false and is retried on the next start.
     */
    private var isAsrInitialized = false
    /**
     * Incremented once per new session, so the first session gets 1. Callbacks carry the
     * generation they were started with, and one from a replaced session no longer matches and is
     * counted as stale.
     */
    private var generation = 0L
    /**
     * Never reset; diagnosticsSnapshot reports the running total over the core's lifetime.
     */
    private var staleCallbackCount = 0
    /**
     * Names the external operation in flight, for logs and diagnostics only; null when nothing is
     * pending.
     */
    private var sdkOperation: String? = null
    /**
     * Set only when a cleanup wait times out and never cleared afterwards, so diagnostics keep the
     * most recent timeout.
     */
    private var cleanupTimeoutSubsystem: String? = null

    suspend fun start(
        ownerID: RecognitionRuntimeOwnerID,
        profile: RecognitionFeatureProfile,
        stateSink: (RecognitionRuntimeState) -> Unit,
        eventSink: (RecognitionRuntimeEvent) -> Boolean,
    ): RecognitionRuntimeLease {
        // The request token is registered before waiting for operationMutex,
        // so a stop for the same owner issued meanwhile makes it stale.
        val request = requestCoordinator.registerStart(ownerID)
        // The withLock lambda is inline, so the return on the next lines leaves start itself with
        // the existing lease.
        val session = operationMutex.withLock {
            if (released) throw SharedRecognitionRuntimeException.PermanentlyReleased
            val existing = activeSession
            // The same owner starting again gets its current lease back, even while that session
            // is still starting, instead of restarting it.
            if (existing?.lease?.ownerID == ownerID) return existing.lease
            if (!requestCoordinator.isCurrent(request, ownerID)) {
                throw SharedRecognitionRuntimeException.StartupInterrupted
            }
            // Another owner's session is torn down first. cleanupLocked suspends while awaiting
            // subsystem jobs, so the token is checked again afterwards.
            activeSession?.let { cleanupLocked(it, publishIdle = true) }
            if (!requestCoordinator.isCurrent(request, ownerID)) {
                throw SharedRecognitionRuntimeException.StartupInterrupted
            }

            generation += 1
            val lease = RecognitionRuntimeLease(ownerID = ownerID, generation = generation)
            val session = Session(
                lease = lease,
                profile = profile,
                audioBuffer = Pcm16RingBuffer(),
                stateSink = stateSink,
                eventSink = eventSink,
            )
            activeSession = session
            publishState(session, RecognitionRuntimeState.Starting)
            recordLifecycle(
                session = session,
                reasonCode = "recognition_start_requested",
            )
            // The watch job is cancelled by publishRunningIfReady once running, or by
            // cleanupLocked.
            session.startupTimeoutJob = scope.launch {
                startupTimeoutWatch(this@SharedRecognitionRuntimeCore, session)
            }
            session
        }

        // Updated as startup advances, so the catch block attributes a failure to the stage that
        // was reached.
        var failureSource = RecognitionRuntimeFailureSource.ForegroundService
        try {
            // If the lock block below throws, the lease was never attached to the session, and
            // cleanupLocked would not see it, so it is released right here.
            val foregroundLease = foregroundServiceKeeper.acquire()
            val captureStart = try {
                operationMutex.withLock {
                    ensureCurrent(session, request)
                    session.foregroundLease = foregroundLease
                    sdkOperation = "capture.acquire+asr.initialize"
                    // Capture acquisition runs concurrently with ASR initialization and dialog
                    // start. The Deferred is kept on the session so cleanupLocked can await it and
                    // release whatever lease it yields.
                    scope.async { startCapture(this@SharedRecognitionRuntimeCore, session, profile) }
                        .also { session.captureStart = it }
                }
            } catch (error: Throwable) {
                foregroundLease.release()
                throw error
            }

            failureSource = RecognitionRuntimeFailureSource.Asr
            val shouldInitialize = operationMutex.withLock {
                ensureCurrent(session, request)
                !isAsrInitialized
            }
            if (shouldInitialize) {
                val initializeResult = runCatching {
                    withContext(funAsrOperationDispatcher) {
                        asrAdapter.initialize(initializationConfigurationProvider())
                    }
                }
                operationMutex.withLock {
                    // Marked before ensureCurrent, so a successful initialize is remembered even
                    // if this session was superseded meanwhile.
                    if (initializeResult.isSuccess) {
                        isAsrInitialized = true
                    }
                    ensureCurrent(session, request)
                    initializeResult.getOrThrow()
                }
            }

            operationMutex.withLock {
                ensureCurrent(session, request)
                sdkOperation = "capture.acquire+asr.start"
                // Set before startDialog is called, so a cleanup that runs during the call still
                // knows to cancel a dialog that may be opening.
                session.asrStartRequested = true
            }
            val asrStartResult = runCatching {
                withContext(funAsrOperationDispatcher) {
                    asrAdapter.startDialog(
                        session.profile.funAsrConfiguration,
                        session.lease.generation,
                        session.audioBuffer,
                    )
                }
            }
            operationMutex.withLock {
                ensureCurrent(session, request)
                // The flag is cleared before getOrThrow. A failed startDialog therefore leaves
                // neither flag set, and cleanup issues no cancelDialog for it.
                session.asrStartRequested = false
                asrStartResult.getOrThrow()
                session.asrDialogStarted = true
                sdkOperation = "capture.acquire"
            }

            // Awaited outside the lock, and only after the dialog started. A capture failure is
            // unwrapped below with the failure source set to Audio.
            val captureLease = captureStart.await()
            failureSource = RecognitionRuntimeFailureSource.Audio
            return operationMutex.withLock {
                ensureCurrent(session, request)
                session.captureStart = null
                session.captureLease = captureLease.getOrThrow()
                sdkOperation = null
                publishRunningIfReady(session)
                session.lease
            }
        } catch (error: Throwable) {
            // NonCancellable lets the cleanup finish even when the caller was cancelled. If the
            // session was already replaced or cleaned up, nothing is published. Only
            // StartupInterrupted is treated as silent; any other throwable, including
            // cancellation, is logged and published as a failure before the session is cleaned up.
            withContext(NonCancellable) { operationMutex.withLock {
                if (activeSession === session) {
                    sdkOperation = null
                    if (error !is SharedRecognitionRuntimeException.StartupInterrupted) {
                        recordLifecycle(
                            session = session,
                            level = AppLogLevel.Error,
                            reasonCode = "recognition_start_failed",
                            failureSource = failureSource,
                            error = error,
                        )
                        publishFailure(
                            session = session,
                            failure = RecognitionRuntimeFailure(
                                source = failureSource,
                                message = error.message ?: error.toString(),
                            ),
                        )
                    }
                    cleanupLocked(session, publishIdle = true)
                }
            } }
            throw error
        }
    }

    /**
     * Registering the stop before taking the lock makes a start of this owner that is still
     * pending stale. A null expectedLeaseID stops whatever session the owner holds; otherwise only
     * the matching lease is stopped.
     */
    suspend fun stop(ownerID: RecognitionRuntimeOwnerID, expectedLeaseID: UUID?) {
        requestCoordinator.registerStop(ownerID)
        operationMutex.withLock {
            val session = activeSession.takeIf { session ->
                session?.lease?.ownerID == ownerID &&
                    (expectedLeaseID == null || session.lease.id == expectedLeaseID)
            }
            if (session != null) cleanupLocked(session, publishIdle = true)
        }
    }

    suspend fun handleAsrEvent(event: FunAsrDialogEvent) {
        operationMutex.withLock {
            // Events from a previous generation, or arriving after cleanup cleared activeSession,
            // are only counted.
            val session = activeSession?.takeIf { it.lease.generation == event.generation }
            if (session == null) {
                staleCallbackCount += 1
                return
            }

            when (val kind = event.kind) {
                is FunAsrDialogEventKind.TranscriberStarted -> {
                    session.taskID = kind.taskID
                    session.asrReady = true
                    // Running needs both this event and the capture lease, so whichever arrives
                    // last triggers it.
                    publishRunningIfReady(session)
                }
                is FunAsrDialogEventKind.Partial -> {
                    session.eventSink(
                        RecognitionRuntimeEvent.TranscriptPreview(kind.sentence.toTranscript()),
                    )
                }
                is FunAsrDialogEventKind.SentenceStarted -> {
                    // Repeated start events for the same sentence ID are forwarded once.
                    if (session.activeSentenceID != kind.sentenceID) {
                        session.activeSentenceID = kind.sentenceID
                        session.eventSink(RecognitionRuntimeEvent.SpeechStarted(kind.sentenceID, audioStartMillis = null))
                    }
                }
                is FunAsrDialogEventKind.SpeechActivityChanged -> {
                    // isSpeechActive starts as null, so the first activity event is always
                    // forwarded; later ones only on a change.
                    if (session.isSpeechActive != kind.isActive) {
                        session.isSpeechActive = kind.isActive
                        // When speech goes inactive, SpeechActivityChanged is sent first, then
                        // SpeechStopped for the sentence that was active, if any.
                        val stoppedSentenceID = if (kind.isActive) null else session.activeSentenceID
                        if (!kind.isActive) session.activeSentenceID = null
                        session.eventSink(
                            RecognitionRuntimeEvent.SpeechActivityChanged(kind.isActive),
                        )
                        stoppedSentenceID?.let {
                            session.eventSink(RecognitionRuntimeEvent.SpeechStopped(it, audioEndMillis = null))
                        }
                    }
                }
                is FunAsrDialogEventKind.SentenceEnded -> {
                    session.eventSink(
                        RecognitionRuntimeEvent.TranscriptFinal(kind.sentence.toTranscript()),
                    )
                }
                is FunAsrDialogEventKind.Failed -> {
                    // Clearing the flag keeps cleanupLocked from calling cancelDialog on a dialog
                    // the SDK already ended.
                    session.asrDialogStarted = false
                    recordLifecycle(
                        session = session,
                        level = AppLogLevel.Error,
                        reasonCode = "fun_asr_task_failed",
                        failureSource = kind.failure.source,
                        failureCode = kind.failure.code,
                        error = kind.failure,
                    )
                    publishFailure(session, kind.failure)
                    requestCoordinator.clearIfCurrent(session.lease.ownerID)
                    cleanupLocked(session, publishIdle = true)
                }
                // A completed dialog is never expected during a session, so it is reported as an
                // ASR failure and the session is cleaned up.
                FunAsrDialogEventKind.Completed -> {
                    session.asrDialogStarted = false
                    val failure = RecognitionRuntimeFailure(
                        source = RecognitionRuntimeFailureSource.Asr,
                        message = "Fun-ASR recognition task ended unexpectedly",
                    )
                    recordLifecycle(
                        session = session,
                        level = AppLogLevel.Error,
                        reasonCode = "fun_asr_task_completed_unexpectedly",
                        failureSource = failure.source,
                        error = failure,
                    )
                    publishFailure(session, failure)
                    requestCoordinator.clearIfCurrent(session.lease.ownerID)
                    cleanupLocked(session, publishIdle = true)
                }
                FunAsrDialogEventKind.VadStarted -> Unit
            }
        }
    }

    suspend fun handleCaptureEvent(generation: Long, event: JieliCaptureEvent) {
        operationMutex.withLock {
            val session = activeSession?.takeIf { it.lease.generation == generation }
            if (session == null) {
                staleCallbackCount += 1
                return
            }

            when (event) {
                is JieliCaptureEvent.Spectrum -> {
                    session.eventSink(RecognitionRuntimeEvent.Spectrum(event.spectrum))
                }
                // A disconnect is logged at Info and publishes no Failed state; the session goes
                // straight through Cleaning to Idle.
                JieliCaptureEvent.DeviceDisconnected -> {
                    recordLifecycle(
                        session = session,
                        reasonCode = "jieli_device_disconnected",
                    )
                    requestCoordinator.clearIfCurrent(session.lease.ownerID)
                    cleanupLocked(session, publishIdle = true)
                }
                is JieliCaptureEvent.Failed -> {
                    recordLifecycle(
                        session = session,
                        level = AppLogLevel.Error,
                        reasonCode = "jieli_capture_failed",
                        failureSource = event.failure.source,
                        failureCode = event.failure.code,
                        error = event.failure,
                    )
                    publishFailure(session, event.failure)
                    requestCoordinator.clearIfCurrent(session.lease.ownerID)
                    cleanupLocked(session, publishIdle = true)
                }
            }
        }
    }

    internal suspend fun handleStartupTimeout(leaseID: UUID) {
        operationMutex.withLock {
            // Only a session still in phase "starting" times out. Running, failed or replaced
            // sessions make this a no-op.
            val session = activeSession?.takeIf {
                it.lease.id == leaseID && it.phase == "starting"
            } ?: return
            // Cleared first so the cleanupLocked call below has no timeout job to cancel.
            session.startupTimeoutJob = null
            val failure = RecognitionRuntimeFailure(
                source = RecognitionRuntimeFailureSource.Asr,
                message = "Fun-ASR startup confirmation timed out",
                code = STARTUP_TIMEOUT_CODE,
            )
            recordLifecycle(
                session = session,
                level = AppLogLevel.Error,
                reasonCode = "recognition_start_timeout",
                failureSource = failure.source,
                failureCode = failure.code,
                error = failure,
            )
            publishFailure(session, failure)
            requestCoordinator.clearIfCurrent(session.lease.ownerID)
            cleanupLocked(session, publishIdle = true)
        }
    }

    suspend fun shutdown() {
        // Invalidated before taking the lock so pending starts fail their next ensureCurrent.
        // Repeated calls return early, and any later start throws PermanentlyReleased.
        requestCoordinator.invalidateAll()
        operationMutex.withLock {
            if (released) return
            released = true
            val session = activeSession ?: return
            cleanupLocked(session, publishIdle = true)
        }
    }

    /**
     * With no active session only the counters and sdkOperation are filled, and the phase reads
     * "idle".
     */
    suspend fun diagnosticsSnapshot(): RecognitionRuntimeDiagnosticsSnapshot = operationMutex.withLock {
        val session = activeSession
        RecognitionRuntimeDiagnosticsSnapshot(
            ownerID = session?.lease?.ownerID,
            leaseID = session?.lease?.id,
            generation = session?.lease?.generation,
            phase = session?.phase ?: "idle",
            taskID = session?.taskID,
            buffer = session?.audioBuffer?.snapshot,
            staleCallbackCount = staleCallbackCount,
            sdkOperation = sdkOperation,
            cleanupTimeoutSubsystem = cleanupTimeoutSubsystem,
        )
    }

    /**
     * Compares by identity because Session is a data class; a different session with equal fields
     * must still count as replaced.
     */
    private fun ensureCurrent(
        session: Session,
        request: Long,
    ) {
        if (
            activeSession !== session ||
            !requestCoordinator.isCurrent(request, session.lease.ownerID)
        ) {
            throw SharedRecognitionRuntimeException.StartupInterrupted
        }
    }

    /**
     * Callers must hold operationMutex. It returns at once for a session that is no longer active,
     * so repeated calls on one session are harmless.
     */
    private suspend fun cleanupLocked(session: Session, publishIdle: Boolean) {
        if (activeSession !== session) return
        // Cleared before anything is published, so publishState and publishFailure ignore this
        // session from now on and late callbacks count as stale. That is why Cleaning and Idle go
        // to the sinks directly.
        activeSession = null
        session.startupTimeoutJob?.cancel()
        session.startupTimeoutJob = null
        session.phase = "cleaning"
        session.stateSink(RecognitionRuntimeState.Cleaning)
        session.eventSink(RecognitionRuntimeEvent.StateChanged(RecognitionRuntimeState.Cleaning))
        session.audioBuffer.close()

        sdkOperation = "cleanup"
        val timeoutSubsystems = mutableListOf<String>()
        // Both subsystem jobs are launched before either is awaited, so they run concurrently.
        val asrCleanup = if (session.asrDialogStarted || session.asrStartRequested) {
            scope.launch(funAsrOperationDispatcher) {
                runCatching { asrAdapter.cancelDialog(session.lease.generation) }
                    .onFailure {
                        recordLifecycle(
                            session = session,
                            level = AppLogLevel.Warning,
                            reasonCode = "fun_asr_cancel_failed",
                            failureSource = RecognitionRuntimeFailureSource.Asr,
                            error = it,
                        )
                    }
            }
        } else {
            null
        }
        session.asrDialogStarted = false
        session.asrStartRequested = false
        val captureLease = session.captureLease
        val captureStart = session.captureStart
        session.captureLease = null
        session.captureStart = null
        // If no lease exists yet, the pending acquisition is awaited and whatever lease it yields
        // is released. A failed acquisition is absorbed; a failing release is logged.
        val captureCleanup = if (captureLease != null || captureStart != null) {
            scope.launch {
                cleanupCaptureJob(captureLease, captureStart, this@SharedRecognitionRuntimeCore, session)
            }
        } else {
            null
        }

        // Each wait is bounded by cleanupTimeoutMillis and the lock stays held. With 2000, cleanup
        // can hold the mutex about 4000 ms when both time out. A timed-out job is not cancelled
        // and keeps running in scope.
        if (asrCleanup != null && !awaitCleanupJob(asrCleanup)) {
            timeoutSubsystems += "fun_asr"
        }
        if (captureCleanup != null && !awaitCleanupJob(captureCleanup)) {
            timeoutSubsystems += "jieli_capture"
        }
        if (timeoutSubsystems.isNotEmpty()) {
            cleanupTimeoutSubsystem = timeoutSubsystems.joinToString(",")
            recordLifecycle(
                session = session,
                level = AppLogLevel.Warning,
                reasonCode = "recognition_cleanup_timeout",
                failureSource = if (timeoutSubsystems == listOf("jieli_capture")) {
                    RecognitionRuntimeFailureSource.Audio
                } else {
                    RecognitionRuntimeFailureSource.Asr
                },
            )
        }

        // The foreground lease is released only after both subsystem waits finish or time out.
        sdkOperation = "foreground.release"
        session.foregroundLease?.release()
        session.foregroundLease = null
        sdkOperation = null
        if (publishIdle) {
            session.phase = "idle"
            session.stateSink(RecognitionRuntimeState.Idle)
            session.eventSink(RecognitionRuntimeEvent.StateChanged(RecognitionRuntimeState.Idle))
        }
        recordLifecycle(
            session = session,
            reasonCode = "recognition_cleanup_completed",
        )
    }

    /**
     * True if the job finished within cleanupTimeoutMillis, false if the wait timed out.
     */
    private suspend fun awaitCleanupJob(job: Job): Boolean = withTimeoutOrNull(
        cleanupTimeoutMillis,
    ) {
        job.join()
        true
    } ?: false

    /**
     * The phase string set here is what handleStartupTimeout, publishRunningIfReady and
     * diagnostics compare against.
     */
    private fun publishState(session: Session, state: RecognitionRuntimeState) {
        if (activeSession !== session) return
        session.phase = when (state) {
            RecognitionRuntimeState.Idle -> "idle"
            RecognitionRuntimeState.Starting -> "starting"
            is RecognitionRuntimeState.Running -> "running"
            RecognitionRuntimeState.Cleaning -> "cleaning"
            is RecognitionRuntimeState.Failed -> "failed"
        }
        session.stateSink(state)
        session.eventSink(RecognitionRuntimeEvent.StateChanged(state))
    }

    /**
     * Sets phase "failed" and emits the Failed state, its StateChanged event and a Failed event,
     * in that order. Because the phase is no longer "starting", a pending startup timeout then
     * does nothing.
     */
    private fun publishFailure(session: Session, failure: RecognitionRuntimeFailure) {
        if (activeSession !== session) return
        session.phase = "failed"
        val state = RecognitionRuntimeState.Failed(failure)
        session.stateSink(state)
        session.eventSink(RecognitionRuntimeEvent.StateChanged(state))
        session.eventSink(RecognitionRuntimeEvent.Failed(failure))
    }

    /**
     * The phase check keeps Running from being published twice. Running also cancels the startup
     * watch.
     */
    private fun publishRunningIfReady(session: Session) {
        if (
            activeSession !== session ||
            session.captureLease == null ||
            !session.asrReady ||
            session.phase == "running"
        ) return
        session.startupTimeoutJob?.cancel()
        session.startupTimeoutJob = null
        publishState(session, RecognitionRuntimeState.Running(session.taskID))
        recordLifecycle(
            session = session,
            reasonCode = "recognition_started",
        )
    }

    /**
     * Reads sdkOperation and cleanupTimeoutSubsystem as they stand at the call, so entries logged
     * during cleanup show "cleanup".
     */
    internal fun recordLifecycle(
        session: Session,
        level: AppLogLevel = AppLogLevel.Info,
        reasonCode: String,
        failureSource: RecognitionRuntimeFailureSource? = null,
        failureCode: String? = null,
        error: Throwable? = null,
    ) {
        val bufferSnapshot = session.audioBuffer.snapshot
        val fields = buildList {
            add(AppLogField.string("owner_id", session.lease.ownerID.rawValue))
            add(AppLogField.string("lease_id", session.lease.id.toString()))
            add(AppLogField.long("generation", session.lease.generation))
            add(AppLogField.string("phase", session.phase))
            // taskID, sdkOperation and cleanupTimeoutSubsystem may be null and are passed as they
            // are.
            add(AppLogField.string("task_id", session.taskID))
            add(AppLogField.int("buffer_depth_bytes", bufferSnapshot.bufferedBytes))
            add(AppLogField.int("buffer_overflow_count", bufferSnapshot.overflowCount))
            add(AppLogField.string("sdk_operation", sdkOperation))
            add(AppLogField.string("cleanup_timeout_subsystem", cleanupTimeoutSubsystem))
            add(AppLogField.string("reason_code", reasonCode))
            failureSource?.let {
                add(AppLogField.string("failure_source", it.name))
            }
            failureCode?.let {
                add(AppLogField.string("failure_code", it))
            }
            error?.let { addAll(AppLogField.errorSummary(it)) }
        }
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.Recognition,
                level = level,
                name = "共享识别生命周期",
                message = "共享识别生命周期已记录",
                fields = fields,
            ),
        )
    }

    private fun FunAsrSentence.toTranscript(): RecognitionTranscript = RecognitionTranscript(
        text = text,
        sentenceID = sentenceID,
        beginTimeMillis = beginTimeMillis,
        endTimeMillis = endTimeMillis,
    )

    /**
     * Mutable per-session state, touched only while operationMutex is held. Phase moves from
     * "starting" through "running" or "failed" to "cleaning" and "idle".
     */
    internal data class Session(
        val lease: RecognitionRuntimeLease,
        val profile: RecognitionFeatureProfile,
        val audioBuffer: Pcm16RingBuffer,
        val stateSink: (RecognitionRuntimeState) -> Unit,
        val eventSink: (RecognitionRuntimeEvent) -> Boolean,
        var captureLease: JieliCaptureLease? = null,
        var captureStart: Deferred<Result<JieliCaptureLease>>? = null,
        var foregroundLease: RecognitionForegroundServiceLease? = null,
        var taskID: String? = null,
        var phase: String = "starting",
        var asrDialogStarted: Boolean = false,
        var asrStartRequested: Boolean = false,
        var asrReady: Boolean = false,
        var startupTimeoutJob: Job? = null,
        var isSpeechActive: Boolean? = null,
        var activeSentenceID: String? = null,
    )

    private companion object {
        // Failure code attached when handleStartupTimeout fires.
        const val STARTUP_TIMEOUT_CODE: String = "FUN_ASR_STARTUP_TIMEOUT"
    }
}
