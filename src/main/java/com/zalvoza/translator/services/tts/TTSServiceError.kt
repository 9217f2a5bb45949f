/*
 * Models speech-synthesis failures as exceptions, each detail string serving as the message.
 */
package com.zalvoza.translator.services.tts

sealed class TTSServiceError(message: String) : Exception(message) {
    data class Persistence(
        val detail: String,
    ) : TTSServiceError(detail)

    data class Transport(
        val detail: String,
    ) : TTSServiceError(detail)

    data class RequestFailed(
        val detail: String,
        val autoarkTraceID: String? = null,
    ) : TTSServiceError(detail)

    data object InvalidResponse : TTSServiceError("语音合成返回了无法识别的响应")

    data object BlankText : TTSServiceError("语音合成文本为空")

    /**
     * True only for Transport; every other case, including RequestFailed, is treated as
     * non-retryable.
     */
    val isRetryable: Boolean
        get() = this is Transport
}
