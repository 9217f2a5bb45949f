/*
 * Runs one shared speech-recognition runtime that several clients reach through owner IDs, passing
 * start, stop, diagnostics and shutdown on to a SharedRecognitionRuntimeCore. At construction it
 * hooks the ASR adapter and the capture channel to the core. ASR events go through an unbounded
 * channel that one coroutine drains in order. Each capture event is handled in its own coroutine.
 * Shutdown runs only once: it shuts the core down, detaches both callbacks, closes the event
 * channel and releases the adapter within a time limit.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class SharedRecognitionRuntime(
    initializationConfigurationProvider: () -> FunAsrInitializationConfiguration,
    private val asrAdapter: FunAsrDialogAdapter,
    private val captureChannel: JieliCaptureChannel,
    foregroundServiceKeeper: RecognitionForegroundServiceKeeping = NoopRecognitionForegroundServiceKeeper,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val funAsrOperationDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    private val cleanupTimeoutMillis: Long = 2_500L,
    startupTimeoutMillis: Long = RecognitionStartupDeadline.STARTUP_TIMEOUT_MILLIS,
    logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
) {
    /**
     * Wraps a fixed configuration in a provider that returns the same instance on every call, then
     * delegates to the primary constructor.
     */
    constructor(
        initializationConfiguration: FunAsrInitializationConfiguration,
        asrAdapter: FunAsrDialogAdapter,
        captureChannel: JieliCaptureChannel,
        foregroundServiceKeeper: RecognitionForegroundServiceKeeping = NoopRecognitionForegroundServiceKeeper,
        scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        funAsrOperationDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
        cleanupTimeoutMillis: Long = 2_500L,
        startupTimeoutMillis: Long = RecognitionStartupDeadline.STARTUP_TIMEOUT_MILLIS,
        logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
    ) : this(
        initializationConfigurationProvider = { initializationConfiguration },
        asrAdapter = asrAdapter,
        captureChannel = captureChannel,
        foregroundServiceKeeper = foregroundServiceKeeper,
        scope = scope,
        funAsrOperationDispatcher = funAsrOperationDispatcher,
        cleanupTimeoutMillis = cleanupTimeoutMillis,
        startupTimeoutMillis = startupTimeoutMillis,
        logEvent = logEvent,
    )

    private val runtimeJob = SupervisorJob()
    /**
     * Dropping the caller's Job keeps its dispatcher but gives these coroutines their own
     * parentless SupervisorJob, so cancelling the caller's scope does not cancel them, and one
     * failing child does not cancel the others.
     */
    private val runtimeScope = CoroutineScope(scope.coroutineContext.minusKey(Job) + runtimeJob)
    private val core =
        SharedRecognitionRuntimeCore(
            initializationConfigurationProvider = initializationConfigurationProvider,
            asrAdapter = asrAdapter,
            captureChannel = captureChannel,
            foregroundServiceKeeper = foregroundServiceKeeper,
            scope = runtimeScope,
            funAsrOperationDispatcher = funAsrOperationDispatcher,
            cleanupTimeoutMillis = cleanupTimeoutMillis,
            startupTimeoutMillis = startupTimeoutMillis,
            logEvent = logEvent,
        )
    /**
     * With unlimited capacity, trySend fails only after the channel is closed, so the adapter
     * callback never blocks or drops events while the runtime is running.
     */
    private val asrEventChannel = Channel<FunAsrDialogEvent>(Channel.UNLIMITED)
    private val shutdownStarted = AtomicBoolean(false)

    init {
        runtimeScope.launch {
            // A single consumer hands the core one ASR event at a time, in arrival order; the loop
            // ends once the channel is closed and drained.
            for (event in asrEventChannel) {
                core.handleAsrEvent(event)
            }
        }
        asrAdapter.onEvent = { event ->
            asrEventChannel.trySend(event)
        }
        // Capture events are not queued; each gets a separate launch, so on a multithreaded
        // dispatcher their handlers may overlap or finish out of order.
        captureChannel.onEvent = { generation, event ->
            runtimeScope.launch {
                core.handleCaptureEvent(generation, event)
            }
        }
    }

    fun makeClient(
        ownerID: String,
        profile: RecognitionFeatureProfile,
    ): SharedRecognitionClient {
        return SharedRecognitionClient(
            ownerID = ownerID,
            profile = profile,
            runtime = this,
        )
    }

    /**
     * Wraps the plain string in RecognitionRuntimeOwnerID before calling the core, which returns
     * the lease.
     */
    internal suspend fun start(
        ownerID: String,
        profile: RecognitionFeatureProfile,
        stateSink: (RecognitionRuntimeState) -> Unit,
        eventSink: (RecognitionRuntimeEvent) -> Boolean,
    ): RecognitionRuntimeLease {
        return core.start(
            ownerID = RecognitionRuntimeOwnerID(ownerID),
            profile = profile,
            stateSink = stateSink,
            eventSink = eventSink,
        )
    }

    internal suspend fun stop(
        ownerID: String,
        expectedLeaseID: UUID?,
    ) {
        core.stop(RecognitionRuntimeOwnerID(ownerID), expectedLeaseID)
    }

    suspend fun diagnosticsSnapshot(): RecognitionRuntimeDiagnosticsSnapshot {
        return core.diagnosticsSnapshot()
    }

    suspend fun shutdown() {
        // Only the first caller gets past this check; later or concurrent calls return at once,
        // even if the first shutdown is still running.
        if (!shutdownStarted.compareAndSet(false, true)) {
            return
        }
        // NonCancellable lets cleanup finish even when the calling coroutine is cancelled partway
        // through.
        withContext(NonCancellable) {
            core.shutdown()
            // Callbacks are detached after the core shutdown, so no new events arrive while the
            // channel is closing.
            asrAdapter.onEvent = null
            captureChannel.onEvent = null
            asrEventChannel.close()
            // Release runs on the single-parallelism FunAsr dispatcher, so it never overlaps other
            // work dispatched there.
            val releaseJob = runtimeScope.launch(funAsrOperationDispatcher) {
                asrAdapter.release()
            }
            // Waits at most cleanupTimeoutMillis, and the result is ignored; on timeout the
            // release job keeps running.
            withTimeoutOrNull(cleanupTimeoutMillis) {
                releaseJob.join()
                !releaseJob.isCancelled
            }
            // complete() does not cancel running children, so a release that timed out can still
            // finish.
            runtimeJob.complete()
        }
    }
}
