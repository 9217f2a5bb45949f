/*
 * Exception that carries playback failure diagnostics, so a catcher can read them through
 * AppAudioPlaybackFailureProviding instead of parsing the message.
 */
package com.zalvoza.translator.services.audio.system

import com.zalvoza.translator.services.audio.AppAudioPlaybackFailureDiagnostics
import com.zalvoza.translator.services.audio.AppAudioPlaybackFailureProviding

internal class RuntimePlaybackError(
    message: String,
    override val playbackFailureDiagnostics: AppAudioPlaybackFailureDiagnostics,
) : Exception(message), AppAudioPlaybackFailureProviding
