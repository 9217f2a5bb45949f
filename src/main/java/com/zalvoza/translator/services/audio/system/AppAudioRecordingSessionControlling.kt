package com.zalvoza.translator.services.audio.system

/**
 * The app's side of the system audio session around microphone capture.
 */
interface AppAudioRecordingSessionControlling {
    fun activateForRecording()
    fun deactivateRecordingSession()
}
