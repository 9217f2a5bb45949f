/*
 * Contract for a mode-specific recognition session. It has a suspending start check and start,
 * stop and cancel calls keyed by lifecycle ID. Its optional analytics languages default to null.
 */
package com.zalvoza.translator.services.recognition

interface AppRecognitionSessionAdapting {
    val mode: AppRecognitionMode
    val modeStartedAnalyticsSourceLanguage: String?
        get() = null
    val modeStartedAnalyticsTargetLanguage: String?
        get() = null

    suspend fun canStartRecognition(): AppRecognitionSessionStartDecision
    suspend fun startRecognition(lifecycleID: String): Boolean
    fun stopRecognition(lifecycleID: String)
    fun cancelRecognition(lifecycleID: String)
}
