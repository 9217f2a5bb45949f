/*
 * Acquires audio capture for the session's lease generation and buffer, with spectrum bands taken
 * from the profile. Any thrown error becomes a failed Result.
 */
package com.zalvoza.translator.services.recognition

internal suspend fun startCapture(
    core: SharedRecognitionRuntimeCore,
    session: SharedRecognitionRuntimeCore.Session,
    profile: RecognitionFeatureProfile,
): Result<JieliCaptureLease> =
    runCatching {
        core.captureChannel.acquireCapture(
            generation = session.lease.generation,
            audioBuffer = session.audioBuffer,
            spectrumBandCount = profile.spectrumBandCount,
        )
    }
