/*
 * ASR service contract: session state, a shared event stream, a suspending start with an optional
 * source language, and a plain stop.
 */
package com.zalvoza.translator.services.asr

import kotlinx.coroutines.flow.SharedFlow

interface ASRServiceProtocol {
    val connectionState: ASRSessionState
    val eventFlow: SharedFlow<ASRServiceEvent>
    suspend fun start(sourceLanguage: String? = null)
    fun stop()
    fun isSpeechActive(): Boolean
}
