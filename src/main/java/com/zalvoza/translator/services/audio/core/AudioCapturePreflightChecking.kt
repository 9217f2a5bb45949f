/*
 * Contract for reading and requesting audio capture readiness as a preflight status.
 */
package com.zalvoza.translator.services.audio.core

interface AudioCapturePreflightChecking {
    val currentStatus: AudioCapturePreflightStatus

    suspend fun requestCaptureAccess(): AudioCapturePreflightStatus
}
