/*
 * Reports whether Jieli audio capture can start, based only on whether sessionProvider returns a
 * session. A non-null session gives Ready, and a null one gives Unavailable with
 * NOT_READY_MESSAGE.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession

class JieliAudioPreflight(
    private val sessionProvider: () -> JieliDeviceSession?
) : AudioCapturePreflightChecking {
    /**
     * Calls sessionProvider on every read, so the status follows the session and is never cached.
     */
    override val currentStatus: AudioCapturePreflightStatus
        get() = if (sessionProvider() != null) {
            AudioCapturePreflightStatus.Ready
        } else {
            AudioCapturePreflightStatus.Unavailable(NOT_READY_MESSAGE)
        }

    /**
     * Prompts for nothing and returns the same status as currentStatus.
     */
    override suspend fun requestCaptureAccess(): AudioCapturePreflightStatus {
        return currentStatus
    }

    companion object {
        const val NOT_READY_MESSAGE = "杰理设备未连接或 RCSP 未就绪"
    }
}
