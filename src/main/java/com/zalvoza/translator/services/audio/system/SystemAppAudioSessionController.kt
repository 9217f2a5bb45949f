package com.zalvoza.translator.services.audio.system

import com.zalvoza.translator.services.audio.AppAudioPlaybackError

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
            if (!activateSessionLocked()) throw AppAudioPlaybackError.AudioFocusUnavailable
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
            check(activateSessionLocked()) { "Audio session could not be activated for recording" }
            recordingActive = true
        }
    }

    override fun deactivateRecordingSession() {
        synchronized(lock) {
            recordingActive = false
            deactivateSessionIfIdleLocked()
        }
    }

    private fun activateSessionLocked(): Boolean {
        if (!sessionActive) {
            sessionActive = adapter.activate()
        }
        return sessionActive
    }

    private fun deactivateSessionIfIdleLocked() {
        if (!sessionActive || playbackActive || recordingActive) return
        sessionActive = false
        adapter.deactivate()
    }
}
