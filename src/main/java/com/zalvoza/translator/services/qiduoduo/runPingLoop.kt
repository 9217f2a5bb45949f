/*
 * Delegates to the session's ping loop for one generation, suspending until that loop ends.
 */
package com.zalvoza.translator.services.qiduoduo

internal suspend fun runPingLoop(session: QiduoduoBackendSession, sessionGeneration: Long) {
    session.pingLoop(sessionGeneration)
}
