/*
 * Playback lifecycle events, each tied to a file path and the token of the playback it concerns;
 * only Failed adds a message.
 */
package com.zalvoza.translator.services.audio

sealed class AppAudioPlaybackEvent {
    abstract val filePath: String
    /**
     * The token is part of each data class's equality, so events for the same file from different
     * plays are not equal.
     */
    abstract val token: AudioPlaybackToken

    data class Started(override val filePath: String, override val token: AudioPlaybackToken) : AppAudioPlaybackEvent()
    data class Stopped(override val filePath: String, override val token: AudioPlaybackToken) : AppAudioPlaybackEvent()
    data class Finished(override val filePath: String, override val token: AudioPlaybackToken) : AppAudioPlaybackEvent()
    data class Failed(override val filePath: String, override val token: AudioPlaybackToken, val message: String) : AppAudioPlaybackEvent()
}
