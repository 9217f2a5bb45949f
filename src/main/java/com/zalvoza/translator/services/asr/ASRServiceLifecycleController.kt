/*
 * Coordinates one speech-recognition session at a time: it gates starting, moves the session
 * through Idle, Starting, Running, Cleaning and Failed, and decides what each audio chunk and
 * client callback should do. A caller validates preconditions, calls beginStart to get a
 * generation number, and passes that number back with every client and audio callback, so events
 * from an earlier session are ignored. Most handlers return an ASRServiceLifecycleEffect that
 * tells the caller which side effects to carry out. All mutable fields are read and written under
 * one lock. Coroutine timers ask the owner, through hooks, to re-check startup and cleanup.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.network.NetworkReachabilityStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * cleanupTimeoutMillis defaults to the startup timeout. The default scope uses a SupervisorJob, so
 * one failed timer coroutine does not cancel the other timers.
 */
class ASRServiceLifecycleController(
    initialState: ASRSessionState,
    private val startupTimeoutMillis: Long,
    private val cleanupTimeoutMillis: Long = startupTimeoutMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * This is the single monitor that guards every mutable field below. Methods named with a
     * Locked suffix assume the caller already holds it.
     */
    private val lock = Any()

    // Bumped on every start and on unexpected termination so that callbacks from stale sessions are ignored.
    private var callbackGeneration = 0
    /**
     * This is the authoritative session state. It is changed only through
     * updateConnectionStateLocked, so onStateChange fires once per real change.
     */
    private var connectionStateValue = initialState
    private var isSpeechActiveValue = false
    /**
     * This is non-null only while a start is pending. It is completed on a successful connect and
     * completed exceptionally on stop or on unexpected termination.
     */
    private var startupDeferred: CompletableDeferred<Unit>? = null
    /**
     * This holds the reason a pending start ended, so an awaitStartupResult call made after that
     * point still throws instead of waiting forever. It is cleared once it has been thrown.
     */
    private var startupTerminationState: ASRClientConnectionState? = null
    private var startupTimeoutJob: Job? = null
    private var cleanupTimeoutJob: Job? = null

    val connectionState: ASRSessionState
        get() = synchronized(lock) { connectionStateValue }

    /**
     * Hooks are invoked while the lock is held. A hook may call back into this controller on the
     * same thread, because JVM monitors are reentrant.
     */
    var onStateChange: ((ASRSessionState) -> Unit)? = null
    var onStartupTimeout: (() -> Unit)? = null
    var onCleanupTimeout: (() -> Unit)? = null

    fun isRunning(): Boolean =
        synchronized(lock) { connectionStateValue is ASRSessionState.Running }

    fun isSpeechActive(): Boolean =
        synchronized(lock) { isSpeechActiveValue }

    /**
     * This ends the Cleaning phase that performStop began. In any other state it does nothing, so
     * a late call cannot reset a newer session.
     */
    fun completeCleanup() {
        synchronized(lock) {
            if (connectionStateValue == ASRSessionState.Cleaning) {
                cancelCleanupTimeoutLocked()
                updateConnectionStateLocked(ASRSessionState.Idle)
            }
        }
    }

    /**
     * The state check is repeated in beginStart because the lock is released between the two
     * calls.
     */
    fun validateStartPreconditions(networkStatus: NetworkReachabilityStatus) {
        synchronized(lock) {
            if (!canStart(connectionStateValue)) {
                throw ASRServiceError.StartRejected
            }

            if (networkStatus != NetworkReachabilityStatus.Available) {
                throw ASRServiceError.NetworkUnavailable
            }
        }
    }

    /**
     * Every check runs before any field is touched, so a rejected start leaves the controller
     * unchanged. On success it returns the new generation; if the generation was 3, it returns 4.
     */
    fun beginStart(capturePreflightStatus: AudioCapturePreflightStatus): Int =
        synchronized(lock) {
            if (!canStart(connectionStateValue)) {
                throw ASRServiceError.StartRejected
            }

            when (capturePreflightStatus) {
                is AudioCapturePreflightStatus.Unavailable -> {
                    throw ASRServiceError.AudioCaptureUnavailable(
                        capturePreflightStatus.message,
                    )
                }
                AudioCapturePreflightStatus.Ready -> Unit
            }

            // This clears anything left over from a previous session before new audio can be
            // buffered.
            bufferedAudioChunks.clear()
            startupTerminationState = null
            // Bumping the generation here makes callbacks that still carry the previous number
            // fail every generation check.
            callbackGeneration += 1
            isSpeechActiveValue = false
            startupDeferred = CompletableDeferred()
            updateConnectionStateLocked(ASRSessionState.Starting)
            // The timer only invokes onStartupTimeout. handleStartupTimeoutIfNeeded then decides
            // whether the start really timed out.
            scheduleStartupTimeoutLocked()
            callbackGeneration
        }

    /**
     * This uses the error's message, or its toString when the message is null, as the failure
     * text. A stale generation yields an empty effect.
     */
    fun handleStartupFailure(
        error: Throwable,
        generation: Int,
    ): ASRServiceLifecycleEffect =
        synchronized(lock) {
            if (generation != callbackGeneration) {
                return@synchronized ASRServiceLifecycleEffect()
            }

            handleUnexpectedTerminationLocked(
                terminationState = ASRClientConnectionState.Failed(
                    error.message ?: error.toString(),
                ),
            )
        }

    /**
     * This first checks outcomes already recorded under the lock. The await itself runs after the
     * lock is released, so other threads can complete the deferred.
     */
    suspend fun awaitStartupResult() {
        val deferred = synchronized(lock) {
            // A recorded termination is consumed once. It is thrown as the matching
            // ASRServiceError, and a Failed("x") termination becomes ConnectionFailed("x").
            startupTerminationState?.let { terminationState ->
                startupTerminationState = null
                throw makeStartupError(terminationState)
            }

            if (connectionStateValue is ASRSessionState.Running) {
                cancelStartupTimeoutLocked()
                // This is a non-local return from awaitStartupResult, which works because
                // synchronized is inline.
                return
            }

            // When there is no pending start and no recorded outcome, the method returns an
            // already failed deferred, so await throws StartupInterrupted immediately.
            startupDeferred ?: CompletableDeferred<Unit>().also {
                it.completeExceptionally(ASRServiceError.StartupInterrupted)
            }
        }

        deferred.await()
    }

    fun isCurrentGeneration(generation: Int): Boolean =
        synchronized(lock) { generation == callbackGeneration }

    /**
     * This returns true only when the flag actually flips for the current generation. A stale
     * caller changes nothing and gets false.
     */
    fun updateSpeechActive(
        isActive: Boolean,
        generation: Int,
    ): Boolean =
        synchronized(lock) {
            if (generation != callbackGeneration) {
                false
            } else {
                val changed = isSpeechActiveValue != isActive
                isSpeechActiveValue = isActive
                changed
            }
        }

    fun isSpeechActive(generation: Int): Boolean =
        synchronized(lock) {
            generation == callbackGeneration && isSpeechActiveValue
        }

    /**
     * This is accepted only for the current generation while still Starting, so a duplicate or
     * late connect is ignored.
     */
    fun handleClientConnected(
        clientState: ASRClientConnectionState,
        generation: Int,
    ): ASRServiceLifecycleEffect =
        synchronized(lock) {
            if (generation != callbackGeneration || connectionStateValue != ASRSessionState.Starting) {
                return@synchronized ASRServiceLifecycleEffect()
            }

            // The client state is mapped through sessionState, so a Connected state becomes
            // Running with its session ID.
            updateConnectionStateLocked(sessionState(clientState))
            // Chunks buffered during startup are handed back in arrival order for the caller to
            // send, and the buffer is then emptied.
            val bufferedChunks = bufferedAudioChunks.toList()
            bufferedAudioChunks.clear()
            completeStartupIfNeededLocked()
            ASRServiceLifecycleEffect(bufferedAudioChunks = bufferedChunks)
        }

    fun handleUnexpectedTermination(
        terminationState: ASRClientConnectionState?,
    ): ASRServiceLifecycleEffect =
        synchronized(lock) {
            handleUnexpectedTerminationLocked(terminationState)
        }

    /**
     * Outside Cleaning, a termination is treated as unexpected. During Cleaning it is the expected
     * end of a stop, and the state stays Cleaning until completeCleanup or the cleanup timeout
     * moves it to Idle.
     */
    fun handleClientTerminated(
        terminationState: ASRClientConnectionState,
        generation: Int,
    ): ASRServiceLifecycleEffect =
        synchronized(lock) {
            if (generation != callbackGeneration) {
                return@synchronized ASRServiceLifecycleEffect()
            }

            if (connectionStateValue != ASRSessionState.Cleaning) {
                return@synchronized handleUnexpectedTerminationLocked(terminationState)
            }

            ASRServiceLifecycleEffect(
                shouldCancelProcessingScope = true,
                shouldClearProcessingTracking = true,
            )
        }

    /**
     * This is a no-op unless the controller is Starting or Running, or has a pending start.
     */
    fun performStop(): ASRServiceLifecycleEffect =
        synchronized(lock) {
            val current = connectionStateValue
            val wasStarting = current is ASRSessionState.Starting
            val wasRunning = current is ASRSessionState.Running
            val deferred = startupDeferred

            if (!wasStarting && !wasRunning && deferred == null) {
                return@synchronized ASRServiceLifecycleEffect()
            }

            startupDeferred = null

            // Recording Idle makes a later awaitStartupResult throw StartupInterrupted, because
            // makeStartupError maps Idle to that error.
            if (wasStarting || deferred != null) {
                startupTerminationState = ASRClientConnectionState.Idle
            }

            cancelStartupTimeoutLocked()
            bufferedAudioChunks.clear()
            isSpeechActiveValue = false
            updateConnectionStateLocked(ASRSessionState.Cleaning)
            scheduleCleanupTimeoutLocked()

            // A waiter that is already suspended receives the same StartupInterrupted error. This
            // runs after the state has already moved to Cleaning.
            deferred?.completeExceptionally(ASRServiceError.StartupInterrupted)

            ASRServiceLifecycleEffect(
                shouldDisconnectClient = true,
                shouldRemoveForegroundNotification = true,
            )
        }

    /**
     * The timer cannot be stopped once its hook is running, so this re-checks that a start is
     * still pending before treating it as a failure.
     */
    fun handleStartupTimeoutIfNeeded(): ASRServiceLifecycleEffect =
        synchronized(lock) {
            if (connectionStateValue !is ASRSessionState.Starting && startupDeferred == null) {
                return@synchronized ASRServiceLifecycleEffect()
            }

            handleUnexpectedTerminationLocked(
                terminationState = ASRClientConnectionState.Failed("连接超时，请检查网络后重试"),
            )
        }

    /**
     * This forces Idle when the client never confirmed termination. It also asks the caller to
     * disconnect again and to cancel processing.
     */
    fun handleCleanupTimeoutIfNeeded(): ASRServiceLifecycleEffect =
        synchronized(lock) {
            if (connectionStateValue != ASRSessionState.Cleaning) {
                return@synchronized ASRServiceLifecycleEffect()
            }

            cancelCleanupTimeoutLocked()
            bufferedAudioChunks.clear()
            isSpeechActiveValue = false
            updateConnectionStateLocked(ASRSessionState.Idle)
            ASRServiceLifecycleEffect(
                shouldDisconnectClient = true,
                shouldCancelProcessingScope = true,
            )
        }

    /**
     * Starting and Running accept audio. Every other state, and any stale generation, rejects it.
     */
    fun shouldProcessAudio(generation: Int): Boolean =
        synchronized(lock) {
            if (generation != callbackGeneration) {
                false
            } else {
                when (connectionStateValue) {
                    ASRSessionState.Starting,
                    is ASRSessionState.Running,
                    -> true
                    ASRSessionState.Idle,
                    ASRSessionState.Cleaning,
                    is ASRSessionState.Failed,
                    -> false
                }
            }
        }

    /**
     * During Starting the chunk is stored for replay by handleClientConnected. During Running the
     * caller is told to send it, and otherwise it is dropped.
     */
    fun routeAudioChunk(
        pcmData: ByteArray,
        generation: Int,
    ): ASRAudioChunkDisposition =
        synchronized(lock) {
            if (generation != callbackGeneration) {
                return@synchronized ASRAudioChunkDisposition.Drop
            }

            when (connectionStateValue) {
                ASRSessionState.Starting -> {
                    bufferedAudioChunks.add(pcmData)
                    ASRAudioChunkDisposition.Buffer
                }

                is ASRSessionState.Running -> ASRAudioChunkDisposition.Send(pcmData)
                ASRSessionState.Idle,
                ASRSessionState.Cleaning,
                is ASRSessionState.Failed,
                -> ASRAudioChunkDisposition.Drop
            }
        }

    // Audio captured while the connection is still starting; flushed once the client connects.
    private val bufferedAudioChunks = mutableListOf<ByteArray>()

    /**
     * This does nothing unless there is a pending start or the state is Starting or Running. That
     * makes repeated failure reports for one session harmless.
     */
    private fun handleUnexpectedTerminationLocked(
        terminationState: ASRClientConnectionState?,
    ): ASRServiceLifecycleEffect {
        val current = connectionStateValue
        if (
            startupDeferred == null &&
            current !is ASRSessionState.Starting &&
            current !is ASRSessionState.Running
        ) {
            return ASRServiceLifecycleEffect()
        }

        // Invalidating the generation first means later callbacks from the dead client fail their
        // generation checks.
        invalidateCallbackGenerationLocked()

        // A null termination is treated as a disconnect without a reason. statusMessage then
        // supplies the fixed disconnected message.
        val resolvedTerminationState = terminationState ?: ASRClientConnectionState.Disconnected(
            reason = null,
        )
        val statusMessage = statusMessage(resolvedTerminationState)
        val deferred = startupDeferred
        cancelStartupTimeoutLocked()
        startupDeferred = null

        // This records the outcome only when a start was in progress, so a running session that
        // drops leaves nothing for awaitStartupResult to consume.
        if (current is ASRSessionState.Starting || deferred != null) {
            startupTerminationState = resolvedTerminationState
        }

        bufferedAudioChunks.clear()
        isSpeechActiveValue = false
        updateConnectionStateLocked(
            ASRSessionState.Failed(statusMessage ?: "连接已断开"),
        )

        deferred?.completeExceptionally(makeStartupError(resolvedTerminationState))

        // Example: Disconnected(null) produces Failed with the fixed message, a ConnectionFailed
        // error for the waiter, and an ASRServerError to emit. Failed("x") produces Failed("x")
        // and emits nothing, because errorToEmit returns null.
        return ASRServiceLifecycleEffect(
            shouldCancelProcessingScope = true,
            shouldRemoveForegroundNotification = true,
            errorToEmit = errorToEmit(resolvedTerminationState, statusMessage),
        )
    }

    /**
     * This completes a successful start. It stops the timer, clears any recorded termination, and
     * resumes any waiter normally.
     */
    private fun completeStartupIfNeededLocked() {
        cancelStartupTimeoutLocked()
        startupTerminationState = null
        startupDeferred?.complete(Unit)
        startupDeferred = null
    }

    /**
     * Any earlier timer is cancelled first, so at most one startup timer is referenced at a time.
     */
    private fun scheduleStartupTimeoutLocked() {
        cancelStartupTimeoutLocked()
        startupTimeoutJob = scope.launch {
            delay(startupTimeoutMillis)
            onStartupTimeout?.invoke()
        }
    }

    private fun cancelStartupTimeoutLocked() {
        startupTimeoutJob?.cancel()
        startupTimeoutJob = null
    }

    private fun scheduleCleanupTimeoutLocked() {
        cancelCleanupTimeoutLocked()
        cleanupTimeoutJob = scope.launch {
            delay(cleanupTimeoutMillis)
            onCleanupTimeout?.invoke()
        }
    }

    private fun cancelCleanupTimeoutLocked() {
        cleanupTimeoutJob?.cancel()
        cleanupTimeoutJob = null
    }

    private fun invalidateCallbackGenerationLocked() {
        callbackGeneration += 1
        isSpeechActiveValue = false
    }

    /**
     * States compared equal by == are skipped, so listeners never see the same state twice in a
     * row.
     */
    private fun updateConnectionStateLocked(state: ASRSessionState) {
        if (connectionStateValue == state) {
            return
        }
        connectionStateValue = state
        onStateChange?.invoke(state)
    }

    /**
     * Only Idle and Failed may start. Starting, Running and Cleaning are rejected.
     */
    private fun canStart(state: ASRSessionState): Boolean =
        state == ASRSessionState.Idle || state is ASRSessionState.Failed

    /**
     * This maps a client state to a session state. Disconnected maps to Idle, while Failed keeps
     * its message.
     */
    private fun sessionState(state: ASRClientConnectionState): ASRSessionState =
        when (state) {
            ASRClientConnectionState.Idle,
            is ASRClientConnectionState.Disconnected,
            -> ASRSessionState.Idle
            ASRClientConnectionState.Connecting -> ASRSessionState.Starting
            is ASRClientConnectionState.Connected -> ASRSessionState.Running(state.sessionID)
            ASRClientConnectionState.Disconnecting -> ASRSessionState.Cleaning
            is ASRClientConnectionState.Failed -> ASRSessionState.Failed(state.message)
        }

    /**
     * This returns null for non-terminal states. For those states, the caller falls back to the
     * fixed disconnected text.
     */
    private fun statusMessage(state: ASRClientConnectionState): String? =
        when (state) {
            is ASRClientConnectionState.Failed -> state.message
            is ASRClientConnectionState.Disconnected -> state.reason ?: "连接已断开"
            ASRClientConnectionState.Idle,
            ASRClientConnectionState.Connecting,
            is ASRClientConnectionState.Connected,
            ASRClientConnectionState.Disconnecting,
            -> null
        }

    /**
     * Only Failed and Disconnected carry a reason, which becomes ConnectionFailed. Every other
     * state means the start was cut short.
     */
    private fun makeStartupError(state: ASRClientConnectionState): ASRServiceError =
        when (state) {
            is ASRClientConnectionState.Failed -> ASRServiceError.ConnectionFailed(state.message)
            is ASRClientConnectionState.Disconnected -> ASRServiceError.ConnectionFailed(
                state.reason ?: "连接已断开",
            )
            ASRClientConnectionState.Idle,
            ASRClientConnectionState.Connecting,
            is ASRClientConnectionState.Connected,
            ASRClientConnectionState.Disconnecting,
            -> ASRServiceError.StartupInterrupted
        }

    /**
     * Only disconnects produce a server error to emit, and Failed states produce none.
     */
    private fun errorToEmit(
        state: ASRClientConnectionState,
        statusMessage: String?,
    ): ASRServerError? =
        when (state) {
            is ASRClientConnectionState.Disconnected -> statusMessage?.let { ASRServerError(it, null, null, null, null) }
            ASRClientConnectionState.Idle,
            ASRClientConnectionState.Connecting,
            is ASRClientConnectionState.Connected,
            ASRClientConnectionState.Disconnecting,
            is ASRClientConnectionState.Failed,
            -> null
        }
}
