/*
 * Captures audio from a Jieli device. Each acquireCapture builds a decoder, a record session and a
 * channel lease for one generation, then starts recording. Decoded PCM is fed into the caller's
 * ring buffer and a spectrum analyzer, and the spectra go out through onEvent. Public calls and
 * the asynchronous failure handlers take turns through operationMutex, while stateLock guards the
 * fields that decoder callbacks read without suspending. Only one capture is active at a time. A
 * recorder termination is reported only after an arbitration delay, so a device loss seen in that
 * window is reported as a disconnect instead.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.core.AudioSpectrumAnalyzer
import com.zalvoza.translator.services.audio.core.AudioSpectrumAnalyzing
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.zalvoza.translator.services.recognition.JieliCaptureChannel
import com.zalvoza.translator.services.recognition.JieliCaptureEvent
import com.zalvoza.translator.services.recognition.JieliCaptureLease
import com.zalvoza.translator.services.recognition.Pcm16RingBuffer
import com.zalvoza.translator.services.recognition.RecognitionRuntimeFailure
import com.zalvoza.translator.services.recognition.RecognitionRuntimeFailureSource
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A recorderTerminationArbitrationMillis of zero or less skips the delay, but the termination is
 * still resolved in its own coroutine. The default scope uses a SupervisorJob, so one failing
 * launched job does not cancel the others.
 */
class AndroidJieliCaptureChannel(
    private val sessionProvider: () -> JieliDeviceSession?,
    private val operatorFactory: (JieliDeviceSession) -> JieliRecordOperating,
    private val decoderFactory: () -> JieliOpusDecoding = { JieliOpusStreamDecoder() },
    private val recordingChannel: JieliRecordingChannel = JieliRecordingChannel(),
    private val frameAdapter: JieliPcmFrameAdapter = JieliPcmFrameAdapter(),
    private val spectrumAnalyzerFactory: (Int) -> AudioSpectrumAnalyzing = ::AudioSpectrumAnalyzer,
    private val startTimeoutMillis: Long = JieliRecordingChannel.DEFAULT_START_TIMEOUT_MILLIS,
    private val stopTimeoutMillis: Long = JieliRecordingChannel.DEFAULT_STOP_TIMEOUT_MILLIS,
    internal val recorderTerminationArbitrationMillis: Long = 300,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : JieliCaptureChannel {
    // Groups everything belonging to the running capture; callbacks compare against it by identity
    // to learn whether their capture has since been released or replaced.
    private data class ActiveCapture(
        val publicLease: JieliCaptureLease,
        val channelLease: JieliRecordingChannelLease,
        val audioBuffer: Pcm16RingBuffer,
        val spectrumAnalyzer: AudioSpectrumAnalyzing,
    )

    // A recorder stop that has not been reported yet; id ties the delayed resolution job to this
    // exact record, so a superseded job finds a different id and does nothing.
    private data class PendingRecorderTermination(
        val id: UUID,
        val generation: Long,
        val failure: RecognitionRuntimeFailure,
        val resolutionJob: Job,
    )

    // Kotlin's Mutex is not reentrant, so code already holding it calls the Locked helpers
    // directly instead of the public methods.
    internal val operationMutex = Mutex()
    // A plain monitor, so the non-suspending PCM callback can read activeCapture without taking
    // the mutex.
    private val stateLock = Any()
    private var activeCapture: ActiveCapture? = null
    // This field and the two below are read and written only while operationMutex is held.
    private var pendingRecorderTermination: PendingRecorderTermination? = null
    private var recordOperator: JieliRecordOperating? = null
    private var connectionAddress: String? = null

    // Callers copy the callback under the lock and invoke it after leaving the lock.
    override var onEvent: ((Long, JieliCaptureEvent) -> Unit)? = null
        get() = synchronized(stateLock) { field }
        set(value) {
            synchronized(stateLock) { field = value }
        }

    override suspend fun acquireCapture(
        generation: Long,
        audioBuffer: Pcm16RingBuffer,
        spectrumBandCount: Int,
    ): JieliCaptureLease = operationMutex.withLock {
        // A previous capture is torn down before a new one is built; releaseLocked is used because
        // the mutex is already held.
        synchronized(stateLock) { activeCapture }?.let { current ->
            releaseLocked(current.publicLease)
        }

        val session = sessionProvider()
            ?: throw JieliRecordCommandException("杰理设备未连接或 RCSP 未就绪")
        val operator = ensureOperator(session)
        val decoder = decoderFactory()
        // Reset before the decoder starts, so samples from an earlier generation are not mixed
        // into this one.
        audioBuffer.reset()

        val publicLease = JieliCaptureLease(generation = generation)
        // Every callback captures the generation, so late output from this decoder is ignored once
        // a different capture is active.
        decoder.start(
            onPcm = { pcm -> handlePcm(generation, pcm) },
            onError = { message -> scheduleDecoderFailure(generation, message) },
        )
        // Both the state handler and the session send terminations to scheduleRecorderTermination,
        // which launches a coroutine instead of acting inline.
        val sessionStateHandler = JieliRecordSessionStateHandler(decoder) { message ->
            scheduleRecorderTermination(generation, message)
        }
        val recordSession = JieliRecordSession(
            session = session,
            recordOperator = operator,
            stateHandler = sessionStateHandler,
        ) { message ->
            scheduleRecorderTermination(generation, message)
        }
        val channelLease = JieliRecordingChannelLease(
            recordingSession = recordSession,
            decoder = decoder,
        )
        val capture = ActiveCapture(
            publicLease = publicLease,
            channelLease = channelLease,
            audioBuffer = audioBuffer,
            spectrumAnalyzer = spectrumAnalyzerFactory(spectrumBandCount.coerceAtLeast(1)),
        )
        // Published before start, so PCM that arrives during start is already accepted.
        synchronized(stateLock) { activeCapture = capture }
        try {
            recordingChannel.start(channelLease, startTimeoutMillis)
            // If activeCapture no longer refers to this capture after start returns, the start is
            // treated as cancelled.
            val cancelled = synchronized(stateLock) { activeCapture !== capture }
            if (cancelled) throw JieliRecordCommandException("杰理设备录音启动已取消")
        } catch (error: Throwable) {
            synchronized(stateLock) {
                if (activeCapture === capture) activeCapture = null
            }
            audioBuffer.close()
            channelLease.release()
            throw error
        }
        publicLease
    }

    override suspend fun releaseCapture(lease: JieliCaptureLease) = operationMutex.withLock {
        // Dropping a pending termination for this generation means the caller gets no delayed
        // Failed or Disconnected event after releasing.
        cancelPendingRecorderTermination(lease.generation)
        releaseLocked(lease)
    }

    suspend fun handleDeviceLoss() = operationMutex.withLock {
        handleDeviceLossLocked()
    }

    private fun ensureOperator(session: JieliDeviceSession): JieliRecordOperating {
        // Reconnecting to a different address destroys the old operator and creates a new one; the
        // same address reuses the cached operator.
        if (recordOperator == null || connectionAddress != session.address) {
            recordOperator?.destroy()
            recordOperator = operatorFactory(session)
            connectionAddress = session.address
        }
        return requireNotNull(recordOperator)
    }

    private suspend fun releaseLocked(lease: JieliCaptureLease) {
        // A lease that is not the active one is ignored, so repeated releases do nothing.
        val capture = synchronized(stateLock) {
            val current = activeCapture
            if (current != null && current.publicLease == lease) {
                activeCapture = null
                current
            } else {
                null
            }
        } ?: return
        capture.audioBuffer.close()
        // If stop fails, its error is swallowed and the lease is released directly instead.
        runCatching { recordingChannel.stop(capture.channelLease, stopTimeoutMillis) }
            .onFailure { capture.channelLease.release() }
    }

    private fun handlePcm(generation: Long, pcm: ByteArray) {
        if (pcm.isEmpty()) return
        val capture = synchronized(stateLock) {
            // A generation mismatch drops output from an older decoder.
            activeCapture?.takeIf { it.publicLease.generation == generation }
        } ?: return

        // Appending and analysis run outside stateLock, so slow analysis does not block the lock.
        capture.audioBuffer.append(pcm)
        val frame = frameAdapter.adapt(pcm)
        val spectrum = capture.spectrumAnalyzer.analyze(frame)
        // The identity is checked again, so a spectrum is not delivered for a capture released
        // during analysis.
        synchronized(stateLock) {
            if (activeCapture === capture) {
                onEvent
            } else {
                null
            }
        }?.invoke(generation, JieliCaptureEvent.Spectrum(spectrum))
    }

    private fun scheduleRecorderTermination(generation: Long, message: String) {
        scope.launch {
            operationMutex.withLock {
                val current = synchronized(stateLock) {
                    activeCapture?.takeIf { it.publicLease.generation == generation }
                } ?: return@withLock
                // If the session is already gone, this is handled at once as device loss, without
                // arbitration.
                if (sessionProvider() == null) {
                    handleDeviceLossLocked()
                    return@withLock
                }
                // Only one termination can be pending; a newer one cancels the earlier job, and
                // the token check in resolve also discards it.
                pendingRecorderTermination?.resolutionJob?.cancel()
                val token = UUID.randomUUID()
                // Reported after a delay, so a disconnect seen meanwhile is reported instead of the failure.
                val resolutionJob = scope.launch {
                    if (recorderTerminationArbitrationMillis > 0) {
                        delay(recorderTerminationArbitrationMillis)
                    }
                    operationMutex.withLock {
                        resolvePendingRecorderTermination(token)
                    }
                }
                pendingRecorderTermination = PendingRecorderTermination(
                    id = token,
                    generation = generation,
                    failure = RecognitionRuntimeFailure(RecognitionRuntimeFailureSource.Audio, message),
                    resolutionJob = resolutionJob,
                )
                // The capture is released right away; only the report is deferred.
                releaseLocked(current.publicLease)
            }
        }
    }

    private fun scheduleDecoderFailure(generation: Long, message: String) {
        scope.launch {
            // Decoder errors are reported immediately, before the release, with no arbitration
            // window.
            operationMutex.withLock {
                val current = synchronized(stateLock) {
                    activeCapture?.takeIf { it.publicLease.generation == generation }
                } ?: return@withLock
                val callback = synchronized(stateLock) { onEvent }
                callback?.invoke(
                    generation,
                    JieliCaptureEvent.Failed(
                        RecognitionRuntimeFailure(RecognitionRuntimeFailureSource.Audio, message),
                    ),
                )
                releaseLocked(current.publicLease)
            }
        }
    }

    private suspend fun resolvePendingRecorderTermination(token: UUID) {
        val pending = pendingRecorderTermination ?: return
        // A token that does not match belongs to a superseded job.
        if (pending.id != token) return
        pendingRecorderTermination = null
        // Example: the recorder stops and the session disappears within the 300 ms default, so
        // DeviceDisconnected is reported instead of Failed and the operator is dropped.
        if (sessionProvider() == null) {
            synchronized(stateLock) { onEvent }?.invoke(pending.generation, JieliCaptureEvent.DeviceDisconnected)
            recordOperator?.destroy()
            recordOperator = null
            connectionAddress = null
        } else {
            synchronized(stateLock) { onEvent }
                ?.invoke(pending.generation, JieliCaptureEvent.Failed(pending.failure))
        }
    }

    private suspend fun handleDeviceLossLocked() {
        // Ensures one DeviceDisconnected per generation: a pending termination and an active
        // capture both at generation 5 give one event, while 4 and 5 give two.
        val notifiedGenerations = mutableSetOf<Long>()
        pendingRecorderTermination?.let { pending ->
            pending.resolutionJob.cancel()
            pendingRecorderTermination = null
            if (notifiedGenerations.add(pending.generation)) {
                synchronized(stateLock) { onEvent }?.invoke(
                    pending.generation,
                    JieliCaptureEvent.DeviceDisconnected,
                )
            }
        }
        synchronized(stateLock) { activeCapture }?.let { capture ->
            if (notifiedGenerations.add(capture.publicLease.generation)) {
                synchronized(stateLock) { onEvent }?.invoke(
                    capture.publicLease.generation,
                    JieliCaptureEvent.DeviceDisconnected,
                )
            }
            releaseLocked(capture.publicLease)
        }
        // Destroying the operator makes the next acquireCapture create a fresh one, even for the
        // same address.
        recordOperator?.destroy()
        recordOperator = null
        connectionAddress = null
    }

    private fun cancelPendingRecorderTermination(generation: Long) {
        // A pending termination for another generation is kept.
        pendingRecorderTermination
            ?.takeIf { it.generation == generation }
            ?.let { pending ->
                pending.resolutionJob.cancel()
                pendingRecorderTermination = null
            }
    }
}
