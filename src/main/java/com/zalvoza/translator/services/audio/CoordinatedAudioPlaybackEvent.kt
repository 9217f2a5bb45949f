/*
 * Events that report a playback's lifecycle, each pairing the originating request with the token
 * that marks that particular run.
 */
package com.zalvoza.translator.services.audio

/**
 * Sealed, so a `when` over the four subclasses can be exhaustive without an else branch.
 */
sealed class CoordinatedAudioPlaybackEvent {
    abstract val request: AudioPlaybackRequest
    abstract val token: AudioPlaybackToken

    data class Started(
        override val request: AudioPlaybackRequest,
        override val token: AudioPlaybackToken
    ) : CoordinatedAudioPlaybackEvent()

    data class Finished(
        override val request: AudioPlaybackRequest,
        override val token: AudioPlaybackToken
    ) : CoordinatedAudioPlaybackEvent()

    data class Stopped(
        override val request: AudioPlaybackRequest,
        override val token: AudioPlaybackToken
    ) : CoordinatedAudioPlaybackEvent()

    /**
     * Only a failure carries extra data: its message string.
     */
    data class Failed(
        override val request: AudioPlaybackRequest,
        override val token: AudioPlaybackToken,
        val message: String
    ) : CoordinatedAudioPlaybackEvent()
}
