/*
 * Waits for the core's startup timeout, then reports it by lease id. If the coroutine is cancelled
 * first, the report is skipped.
 */
package com.zalvoza.translator.services.recognition

import kotlinx.coroutines.delay

internal suspend fun startupTimeoutWatch(
    core: SharedRecognitionRuntimeCore,
    session: SharedRecognitionRuntimeCore.Session,
) {
    delay(core.startupTimeoutMillis)
    core.handleStartupTimeout(session.lease.id)
}
