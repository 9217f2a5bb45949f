/*
 * Adds to the capture runtime its backend, a player factory and an optional release.
 */
package com.zalvoza.translator.services.audio

interface AppAudioRuntime : AppAudioCaptureRuntime {
    val backend: AppAudioBackend

    fun makeAudioPlayer(): AppAudioPlaying

    fun release() = Unit
}
