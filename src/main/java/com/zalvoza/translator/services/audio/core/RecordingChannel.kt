/*
 * Keeps at most one lease recording at a time and serialises start and stop behind a mutex.
 * Starting a new lease first stops and releases the current one. If the new lease fails to start,
 * it is released and the exception is rethrown.
 */
package com.zalvoza.translator.services.audio.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingChannel {
    private val mutex = Mutex()
    private var activeRecording: RecordingChannelLease? = null

    suspend fun start(lease: RecordingChannelLease) {
        mutex.withLock {
            if (activeRecording === lease) return

            activeRecording?.let {
                // Cleared before stopping, so a stop that throws still leaves no active lease; the
                // exception then propagates and the new lease never starts.
                activeRecording = null
                stopAndRelease(it)
            }

            activeRecording = lease
            try {
                lease.start()
            } catch (throwable: Throwable) {
                if (activeRecording === lease) {
                    activeRecording = null
                }
                lease.release()
                throw throwable
            }
        }
    }

    suspend fun stop(lease: RecordingChannelLease) {
        mutex.withLock {
            if (activeRecording !== lease) return

            activeRecording = null
            stopAndRelease(lease)
        }
    }

    private suspend fun stopAndRelease(lease: RecordingChannelLease) {
        try {
            lease.stop()
        } finally {
            lease.release()
        }
    }
}
