/*
 * Runs cleanup for the generation, then fail with the close code as the reason code, so Failed
 * follows cleanup's Idle.
 */
package com.zalvoza.translator.services.qiduoduo

import com.zalvoza.translator.services.recognition.RecognitionFailureSource

internal suspend fun handleBackendClosed(session: QiduoduoBackendSession, sessionGeneration: Long, code: Int) {
    session.cleanup(sessionGeneration)
    session.fail("后端连接已断开", RecognitionFailureSource.Asr, code.toString())
}
