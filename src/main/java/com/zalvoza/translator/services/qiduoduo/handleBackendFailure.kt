/*
 * Runs cleanup for the generation, then fails the session with code transport and the throwable's
 * message, or a fixed text when that message is null.
 */
package com.zalvoza.translator.services.qiduoduo

import com.zalvoza.translator.services.recognition.RecognitionFailureSource

internal suspend fun handleBackendFailure(session: QiduoduoBackendSession, sessionGeneration: Long, t: Throwable) {
    session.cleanup(sessionGeneration)
    session.fail(
        t.message ?: "后端连接已断开",
        RecognitionFailureSource.Asr,
        "transport",
    )
}
