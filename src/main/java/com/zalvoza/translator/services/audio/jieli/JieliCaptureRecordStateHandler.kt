/*
 * Tracks one device recording cycle from SDK record-state events: Start and Idle events complete
 * the started and stopped deferreds that callers suspend on, and Working events pass voice blocks
 * to the decoder. Callers are expected to call prepareStart before a start and prepareStop before
 * a stop. Each await then swaps in a fresh deferred when it finishes, so every cycle waits on its
 * own signal. All mutable fields are read and written under lock, and active is also volatile so
 * handle can drop events cheaply after deactivate.
 */
package com.zalvoza.translator.services.audio.jieli

import kotlinx.coroutines.CompletableDeferred

internal class JieliCaptureRecordStateHandler(
    private val decoder: JieliOpusDecoding,
    private val onError: (String) -> Unit
) {
    private val lock = Any()

    @Volatile
    private var active = true
    private var started = CompletableDeferred<Unit>()
    private var stopped = CompletableDeferred<Unit>()
    /**
     * Lets only the first Start event after prepareStart complete started; it is cleared once the
     * start has been awaited or the device goes idle.
     */
    private var acceptingStart = true
    private var physicalState = JieliPhysicalRecordingState.Unknown

    val currentPhysicalState: JieliPhysicalRecordingState
        get() = synchronized(lock) { physicalState }

    fun deactivate() {
        synchronized(lock) {
            active = false
        }
    }

    fun prepareStart() {
        synchronized(lock) {
            active = true
            acceptingStart = true
            physicalState = JieliPhysicalRecordingState.Unknown
            started = CompletableDeferred()
        }
    }

    fun handle(event: JieliCaptureRecordStateEvent) {
        // Quick check without the lock; each branch checks again under lock because deactivate may
        // run in between.
        if (!active) return

        when (event) {
            JieliCaptureRecordStateEvent.Start -> synchronized(lock) {
                if (!active) return
                physicalState = JieliPhysicalRecordingState.Working
                if (acceptingStart) {
                    acceptingStart = false
                    started.complete(Unit)
                }
            }

            is JieliCaptureRecordStateEvent.Working -> synchronized(lock) {
                if (!active) return
                physicalState = JieliPhysicalRecordingState.Working
                decoder.writeOpus(event.voiceDataBlock)
            }

            is JieliCaptureRecordStateEvent.Idle -> {
                val error = synchronized(lock) {
                    if (!active) return
                    acceptingStart = false
                    physicalState = JieliPhysicalRecordingState.Idle
                    stopped.complete(Unit)
                    // Reasons 0 and 1 end the recording without an error. Any other reason, for
                    // example 5, reports the event's message, or a text built from the reason when
                    // the message is null.
                    if (event.reason == 0 || event.reason == 1) {
                        null
                    } else {
                        event.message ?: "杰理设备录音异常结束: ${event.reason}"
                    }
                }
                // onError is called only after the lock has been released.
                error?.let(onError)
            }
        }
    }

    suspend fun awaitStarted() {
        try {
            started.await()
        } finally {
            // Runs on success, failure or cancellation, so a late Start event cannot complete a
            // deferred that has already been used.
            synchronized(lock) {
                acceptingStart = false
                started = CompletableDeferred()
            }
        }
    }

    fun completeStopped() {
        synchronized(lock) {
            physicalState = JieliPhysicalRecordingState.Idle
            stopped.complete(Unit)
        }
    }

    fun prepareStop() {
        synchronized(lock) {
            physicalState = JieliPhysicalRecordingState.Unknown
            stopped = CompletableDeferred()
        }
    }

    fun failStarted(
        message: String,
        failure: JieliRecordCommandFailure = JieliRecordCommandFailure.CommandFailed
    ) {
        synchronized(lock) {
            physicalState = JieliPhysicalRecordingState.Unknown
            started.completeExceptionally(JieliRecordCommandException(message, failure))
        }
    }

    fun failStopped(message: String) {
        synchronized(lock) {
            physicalState = JieliPhysicalRecordingState.Unknown
            stopped.completeExceptionally(JieliRecordCommandException(message))
        }
    }

    suspend fun awaitStopped() {
        try {
            stopped.await()
        } finally {
            synchronized(lock) {
                stopped = CompletableDeferred()
            }
        }
    }
}
