/*
 * Models the failures of a language-detection call as a closed set of exceptions, each using its
 * detail text as the message, and classifies each one as retryable or not through isRetryable.
 */
package com.zalvoza.translator.services.mt

sealed class AliMTLanguageDetectionServiceError(message: String) : Exception(message) {
    data class RequestFailed(
        val code: Int,
        val detail: String,
        val responseBodyLength: Int = 0,
    ) : AliMTLanguageDetectionServiceError(detail)

    data class Transport(val detail: String) : AliMTLanguageDetectionServiceError(detail)
    data class Service(val code: String, val detail: String) : AliMTLanguageDetectionServiceError(detail)
    data object InvalidResponse : AliMTLanguageDetectionServiceError("语种识别返回了无法识别的响应")

    /**
     * HTTP 429, 500, 502, 503 and 504 retry, but 501 does not; a service code retries when any
     * listed fragment appears in it, ignoring case.
     */
    val isRetryable: Boolean
        get() = when (this) {
            is RequestFailed -> setOf(429, 500, 502, 503, 504).contains(code)
            is Service -> RETRYABLE_SERVICE_CODE_FRAGMENTS.any { code.contains(it, ignoreCase = true) }
            is Transport -> true
            InvalidResponse -> false
        }

    private companion object {
        val RETRYABLE_SERVICE_CODE_FRAGMENTS = listOf("Throttling", "ServiceUnavailable", "InternalError")
    }
}
