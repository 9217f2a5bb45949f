package com.zalvoza.translator.services.audio.system

/**
 * Asks the user for the microphone permission; true when it is granted afterwards.
 */
interface SystemMicrophonePermissionRequester {
    suspend fun requestMicrophonePermission(): Boolean
}
