package com.zalvoza.translator.services.audio.system

/**
 * Checks the microphone permission and shows the system request for it; the answer comes back
 * separately with the same requestCode.
 */
interface AndroidMicrophonePermissionLauncher {
    fun isMicrophonePermissionGranted(): Boolean

    fun requestMicrophonePermission(requestCode: Int)
}
