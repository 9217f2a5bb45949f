/*
 * Contract for an ASR client: connect, stream audio bytes, disconnect, and collect events from a
 * shared flow.
 */
package com.zalvoza.translator.services.asr

import kotlinx.coroutines.flow.SharedFlow

interface ASRClientProtocol {
    val connectionState: ASRClientConnectionState
    val eventFlow: SharedFlow<ASREvent>

    fun connect(sourceLanguage: String? = null)
    fun disconnect()
    fun sendAudio(data: ByteArray)
}
