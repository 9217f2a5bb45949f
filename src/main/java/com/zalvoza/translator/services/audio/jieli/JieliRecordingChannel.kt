/*
 * Keeps at most one recording lease active on the channel, and hands over, stops or fails that
 * lease. start and stop run under a coroutine mutex, so their session calls never interleave. A
 * separate lock guards activeRecording, so fail can clear it without suspending. Only the call
 * that replaces or clears the field goes on to stop and release that lease.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JieliRecordingChannel {
    private val mutex = Mutex()
    private val stateLock = Any()
    /**
     * The current owner of the channel; it is read and written only inside stateLock.
     */
    private var activeRecording: JieliRecordingChannelLease? = null

    suspend fun start(
        lease: JieliRecordingChannelLease,
        startTimeoutMillis: Long = DEFAULT_START_TIMEOUT_MILLIS,
    ) {
        mutex.withLock {
            val previous = synchronized(stateLock) {
                if (activeRecording === lease) {
                    // Starting the lease that is already active does nothing, and the session is
                    // not restarted.
                    return@withLock
                }
                activeRecording.also { activeRecording = lease }
            }
            // A different lease that was active is stopped and released first, waiting up to the
            // default stop timeout, before the new session starts.
            previous?.let { stopAndRelease(it) }

            runCatching {
                lease.recordingSession.start()
                withTimeout(startTimeoutMillis) {
                    lease.recordingSession.awaitStarted()
                }
            }.onFailure {
                // After a start error or timeout, the field is cleared only if no other call has
                // taken over the channel or failed this lease meanwhile. The lease is then
                // released and the error rethrown. runCatching also catches cancellation, which is
                // rethrown the same way.
                synchronized(stateLock) {
                    if (activeRecording === lease) {
                        activeRecording = null
                    }
                }
                lease.release()
                throw it
            }
        }
    }

    suspend fun stop(
        lease: JieliRecordingChannelLease,
        stopTimeoutMillis: Long = DEFAULT_STOP_TIMEOUT_MILLIS,
    ) {
        mutex.withLock {
            val ownsActiveRecording = synchronized(stateLock) {
                // A lease that no longer owns the channel is ignored, so a repeated stop is
                // harmless.
                if (activeRecording !== lease) {
                    false
                } else {
                    activeRecording = null
                    true
                }
            }
            if (ownsActiveRecording) {
                stopAndRelease(lease, stopTimeoutMillis)
            }
        }
    }

    /**
     * Does not suspend and skips the mutex, so it can run while start or stop holds it. It stops
     * the session without waiting for confirmation.
     */
    fun fail(lease: JieliRecordingChannelLease) {
        val ownsActiveRecording = synchronized(stateLock) {
            if (activeRecording !== lease) {
                false
            } else {
                activeRecording = null
                true
            }
        }
        if (ownsActiveRecording) {
            stopBestEffortAndRelease(lease)
        }
    }

    private suspend fun stopAndRelease(
        lease: JieliRecordingChannelLease,
        stopTimeoutMillis: Long = DEFAULT_STOP_TIMEOUT_MILLIS,
    ) {
        try {
            // Each step is wrapped so that an exception from stop or awaitStopped never skips
            // release. Only a timeout is logged; other failures are dropped.
            runCatching { lease.recordingSession.stop() }
            // A stop that never confirms is logged and then treated as stopped.
            runCatching {
                withTimeout(stopTimeoutMillis) {
                    lease.recordingSession.awaitStopped()
                }
            }.onFailure { error ->
                if (error is TimeoutCancellationException) {
                    AppLogger.shared.log(
                        AppLogEvent(
                            domain = AppLogDomain.JieliAudio,
                            level = AppLogLevel.Warning,
                            name = "录音停止超时",
                            message = "杰理设备录音停止等待超时，按已停止清理",
                            throttle = AppLogThrottle.PerKey("jieli.record.stop.timeout", 5_000),
                        ),
                    )
                }
            }
        } finally {
            // Also runs if the coroutine is cancelled during the wait.
            lease.release()
        }
    }

    private fun stopBestEffortAndRelease(lease: JieliRecordingChannelLease) {
        runCatching { lease.recordingSession.stop() }
        lease.release()
    }

    companion object {
        const val DEFAULT_START_TIMEOUT_MILLIS = 2_000L
        const val DEFAULT_STOP_TIMEOUT_MILLIS = 2_000L
    }
}
