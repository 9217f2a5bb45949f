/*
 * Declares two things a capture runtime provides: a way to get an AudioInputProvider and a capture
 * preflight checker.
 */
package com.zalvoza.translator.services.audio

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioInputProvider

interface AppAudioCaptureRuntime {
    fun makeAudioInputProvider(): AudioInputProvider

    val capturePreflight: AudioCapturePreflightChecking
}
