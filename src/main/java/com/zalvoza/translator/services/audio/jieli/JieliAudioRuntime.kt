/*
 * Exposes a JieliAppRuntime as an AppAudioRuntime for the Jieli backend. Preflight, input
 * providers and players all come from appRuntime, so this class adds only the backend identity.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.AppAudioBackend
import com.zalvoza.translator.services.audio.AppAudioPlaybackTarget
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AppAudioRuntime
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.jieli.JieliAppRuntime

class JieliAudioRuntime(
    private val appRuntime: JieliAppRuntime
) : AppAudioRuntime {
    override val backend: AppAudioBackend = AppAudioBackend.Jieli

    private val outputTarget: AppAudioPlaybackTarget = AppAudioPlaybackTarget.JieliDevice

    /**
     * Read once, when this object is built, so it stays the instance appRuntime held at that
     * moment.
     */
    override val capturePreflight: AudioCapturePreflightChecking = appRuntime.capturePreflight

    /**
     * Each call goes to appRuntime, which decides whether a new provider is made.
     */
    override fun makeAudioInputProvider(): AudioInputProvider {
        return appRuntime.makeAudioInputProvider()
    }

    override fun makeAudioPlayer(): AppAudioPlaying {
        return appRuntime.makeAudioPlayer()
    }
}
