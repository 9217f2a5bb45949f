package com.zalvoza.translator.services.audio.system

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus

/**
 * Capture through the phone's microphone is ready once the microphone permission is granted.
 */
class SystemAudioCapturePreflight(
    private val permission: SystemMicrophonePermission,
) : AudioCapturePreflightChecking {
    override val currentStatus: AudioCapturePreflightStatus
        get() = statusFor(permission.isGranted())

    override suspend fun requestCaptureAccess(): AudioCapturePreflightStatus =
        statusFor(permission.request())

    private fun statusFor(granted: Boolean): AudioCapturePreflightStatus =
        if (granted) {
            AudioCapturePreflightStatus.Ready
        } else {
            AudioCapturePreflightStatus.Unavailable(PERMISSION_DENIED_MESSAGE)
        }

    companion object {
        const val PERMISSION_DENIED_MESSAGE = "未获得麦克风权限"
    }
}
