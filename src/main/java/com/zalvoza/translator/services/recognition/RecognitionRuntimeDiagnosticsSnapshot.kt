/*
 * Data class holding one snapshot of recognition runtime state for diagnostics; most fields are
 * nullable.
 */
package com.zalvoza.translator.services.recognition

import java.util.UUID

data class RecognitionRuntimeDiagnosticsSnapshot(
    val ownerID: RecognitionRuntimeOwnerID?,
    val leaseID: UUID?,
    val generation: Long?,
    val phase: String,
    val taskID: String?,
    val buffer: Pcm16RingBufferSnapshot?,
    val staleCallbackCount: Int,
    val sdkOperation: String?,
    val cleanupTimeoutSubsystem: String?,
)
