/*
 * Errors the LiteLLM client raises, split into transport, failed-request and invalid-response
 * cases.
 */
package com.zalvoza.translator.services.llm.shared

sealed class LiteLLMClientError(message: String) : Exception(message) {
    data class Transport(val detail: String) : LiteLLMClientError(detail)
    data class RequestFailed(val detail: String) : LiteLLMClientError(detail)
    data class InvalidResponse(val detail: String) : LiteLLMClientError(detail)

    /**
     * Only Transport errors are retryable; adding a subtype breaks this exhaustive when.
     */
    val isRetryable: Boolean
        get() = when (this) {
            is Transport -> true
            is RequestFailed, is InvalidResponse -> false
        }
}
