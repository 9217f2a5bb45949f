package com.zalvoza.translator.services.audio

interface AppAudioPlaying {
    var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)?

    fun playAudio(
        filePath: String,
        token: AudioPlaybackToken = AudioPlaybackToken(),
    )

    fun stopPlayback()

    /**
     * Implementations that don't override this report the system route.
     */
    val playbackTarget: AppAudioPlaybackTarget
        get() = AppAudioPlaybackTarget.SystemRoute
}
