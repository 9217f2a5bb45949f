/*
 * Binds one owner and feature profile to a shared recognition runtime. start hands the runtime
 * callbacks that mirror its state into a StateFlow and its events into a SharedFlow, then records
 * the returned lease; stop asks the runtime to stop that lease.
 */
package com.zalvoza.translator.services.recognition

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class SharedRecognitionClient internal constructor(
    val ownerID: String,
    val profile: RecognitionFeatureProfile,
    private val runtime: SharedRecognitionRuntime
) {
    private val mutableState = MutableStateFlow<RecognitionRuntimeState>(RecognitionRuntimeState.Idle)
    val state: StateFlow<RecognitionRuntimeState> = mutableState.asStateFlow()

    /**
     * tryEmit never suspends: with a slow collector, events beyond 64 buffered ones are dropped.
     */
    private val mutableEvents = MutableSharedFlow<RecognitionRuntimeEvent>(
        extraBufferCapacity = 64
    )
    val events: SharedFlow<RecognitionRuntimeEvent> = mutableEvents.asSharedFlow()

    /**
     * Holds the lease from the latest start; null before any start.
     */
    private val currentLease = AtomicReference<RecognitionRuntimeLease?>(null)

    suspend fun start(): RecognitionRuntimeLease {
        val lease = runtime.start(
            ownerID = ownerID,
            profile = profile,
            stateSink = { mutableState.value = it },
            eventSink = { mutableEvents.tryEmit(it) }
        )
        currentLease.set(lease)
        return lease
    }

    suspend fun stop() {
        val lease = currentLease.get()
        // If start never ran, the runtime receives a null lease ID.
        runtime.stop(ownerID = ownerID, expectedLeaseID = lease?.id)
        // Only clear the lease if no newer one was started meanwhile.
        currentLease.compareAndSet(lease, null)
    }
}
