/*
 * Releases a session's audio capture lease, waiting for a start still in flight when no lease has
 * been recorded yet. If the release throws, the error is logged as an audio warning for the
 * session and is not passed on.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.shared.observability.AppLogLevel
import kotlinx.coroutines.Deferred

internal suspend fun cleanupCaptureJob(
    captureLease: JieliCaptureLease?,
    captureStart: Deferred<Result<JieliCaptureLease>>?,
    core: SharedRecognitionRuntimeCore,
    session: SharedRecognitionRuntimeCore.Session,
) {
    // Without a granted lease, wait for a pending start; a failed start leaves nothing to release.
    val lease = captureLease
        ?: captureStart?.let { capture ->
            runCatching { capture.await() }.getOrNull()?.getOrNull()
        }
        ?: return
    try {
        core.captureChannel.releaseCapture(lease)
    } catch (cause: Throwable) {
        // The lease is released only once and is not retried after this failure.
        core.recordLifecycle(
            session = session,
            level = AppLogLevel.Warning,
            reasonCode = "jieli_capture_release_failed",
            failureSource = RecognitionRuntimeFailureSource.Audio,
            error = cause,
        )
    }
}
