package com.zalvoza.translator.services.audio.system

/**
 * One audio session shared by playback and recording: it is taken when either becomes active and
 * given back only when neither is. On Android a prepared playback holds nothing yet, so prepare and
 * discard change nothing.
 */
class SystemAppAudioSessionController(
    private val adapter: AndroidSystemAudioSessionAdapter,
) : AppAudioPlaybackSessionControlling, AppAudioRecordingSessionControlling {
    private val lock = Any()
    private var playbackActive = false
    private var recordingActive = false
    private var sessionActive = false

    override fun prepareForPlayback() = Unit

    override fun activateForPlayback() {
        synchronized(lock) {
            activateSessionLocked("playback")
            playbackActive = true
        }
    }

    override fun deactivatePlaybackSession() {
        synchronized(lock) {
            playbackActive = false
            deactivateSessionIfIdleLocked()
        }
    }

    override fun discardPreparedPlayback() = Unit

    override fun activateForRecording() {
        synchronized(lock) {
            activateSessionLocked("recording")
            recordingActive = true
        }
    }

    override fun deactivateRecordingSession() {
        synchronized(lock) {
            recordingActive = false
            deactivateSessionIfIdleLocked()
        }
    }

    private fun activateSessionLocked(purpose: String) {
        if (sessionActive) return
        check(adapter.activate()) { "Audio session could not be activated for $purpose" }
        sessionActive = true
    }

    private fun deactivateSessionIfIdleLocked() {
        if (!sessionActive || playbackActive || recordingActive) return
        sessionActive = false
        adapter.deactivate()
    }
}
