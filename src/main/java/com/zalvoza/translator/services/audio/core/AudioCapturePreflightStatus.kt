/*
 * Preflight result: ready, or unavailable carrying a message.
 */
package com.zalvoza.translator.services.audio.core

sealed class AudioCapturePreflightStatus {
    data object Ready : AudioCapturePreflightStatus()
    data class Unavailable(val message: String) : AudioCapturePreflightStatus()
}
