package com.zalvoza.translator.services.audio

interface AppAudioPlaying {
    var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)?

    fun playAudio(
        filePath: String,
        token: AudioPlaybackToken = AudioPlaybackToken(),
        playbackTraceID: String? = null,
    )

    /**
     * Readies the output before audio is known; the default has nothing to ready.
     */
    fun prepareSpeechOutput() = Unit

    fun discardPreparedSpeechOutput() = Unit

    fun stopPlayback()

    /**
     * Implementations that don't override this report the system route.
     */
    val playbackTarget: AppAudioPlaybackTarget
        get() = AppAudioPlaybackTarget.SystemRoute
}
