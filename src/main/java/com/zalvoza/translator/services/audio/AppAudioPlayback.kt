/*
 * Resolves diagnostics for a playback error. An error implementing
 * AppAudioPlaybackFailureProviding supplies its own; any other error gets fixed unknown-startup
 * codes that wrap it.
 */
package com.zalvoza.translator.services.audio

/**
 * A providing error whose diagnostics are null also falls through to the default set.
 */
fun playbackFailureDiagnostics(error: Throwable): AppAudioPlaybackFailureDiagnostics =
    (error as? AppAudioPlaybackFailureProviding)?.playbackFailureDiagnostics
        ?: AppAudioPlaybackFailureDiagnostics(
            stage = "playback_start",
            reasonCode = "playback_unknown_failure",
            reasonGroup = "playback_startup_failed",
            failureSource = "unknown",
            blockedStage = "playback_start",
            legacyReasonCode = "playback_target_unavailable",
            nativeError = error,
        )
