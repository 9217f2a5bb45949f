package com.zalvoza.translator.services.audio.system

import android.content.Context

import com.zalvoza.translator.services.audio.AppAudioBackend
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AppAudioRuntime
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioInputProvider

/**
 * Capture from the phone's microphone and playback on the system route, both under one app audio
 * session.
 */
class SystemAudioRuntime(
    override val capturePreflight: AudioCapturePreflightChecking,
    private val audioSessionController: SystemAppAudioSessionController,
) : AppAudioRuntime {
    override val backend: AppAudioBackend = AppAudioBackend.System

    override fun makeAudioInputProvider(): AudioInputProvider =
        LocalMicrophoneAudioInputProvider(recordingSessionController = audioSessionController)

    override fun makeAudioPlayer(): AppAudioPlaying =
        AndroidFileAppAudioPlayer(playbackSession = audioSessionController)

    companion object {
        fun create(
            context: Context,
            capturePreflight: AudioCapturePreflightChecking,
        ): SystemAudioRuntime =
            SystemAudioRuntime(
                capturePreflight = capturePreflight,
                audioSessionController = SystemAppAudioSessionController(
                    AndroidSystemAudioSessionAdapter.fromContext(context),
                ),
            )
    }
}
