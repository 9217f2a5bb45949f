/*
 * Errors the correction LLM service throws, each carrying a message.
 */
package com.zalvoza.translator.services.llm.correctionllm

sealed class CorrectionLLMServiceError(message: String) : Exception(message) {
    data object InvalidResponse : CorrectionLLMServiceError("语法纠错返回了无法识别的响应")
    data class RequestFailed(val detail: String) : CorrectionLLMServiceError(detail)
    data class Transport(val detail: String) : CorrectionLLMServiceError(detail)

    /**
     * Only Transport is retryable. InvalidResponse and RequestFailed never are.
     */
    val isRetryable: Boolean
        get() = this is Transport
}
