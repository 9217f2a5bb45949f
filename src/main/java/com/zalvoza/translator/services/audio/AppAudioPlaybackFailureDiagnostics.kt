/*
 * Describes a playback failure through stage and reason codes, a legacy code and an optional
 * underlying Throwable.
 */
package com.zalvoza.translator.services.audio

data class AppAudioPlaybackFailureDiagnostics(
    val stage: String,
    val reasonCode: String,
    val reasonGroup: String,
    val failureSource: String,
    val blockedStage: String,
    val legacyReasonCode: String,
    val nativeError: Throwable? = null,
)
