/*
 * One lifecycle transition's side effects; every default means no action, so an effect sets only
 * the steps it needs.
 */
package com.zalvoza.translator.services.asr

internal data class ASRServiceLifecycleEffect(
    val bufferedAudioChunks: List<ByteArray> = emptyList(),
    val shouldStopAudioPipelines: Boolean = false,
    val shouldTearDownSubscriptions: Boolean = false,
    val shouldDisconnectClient: Boolean = false,
    val shouldCompleteCleanup: Boolean = false,
    val errorToEmit: ASRServerError? = null
)
