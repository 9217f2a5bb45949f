/*
 * Defines the three failure kinds that MTService throws. isRetryable decides whether its retry
 * loop tries again.
 */
package com.zalvoza.translator.services.mt

/** 机器翻译服务错误。 */
sealed class MTServiceError(message: String) : Exception(message) {
    /** 机器翻译请求失败。 */
    data class RequestFailed(val code: Int, val detail: String) : MTServiceError(detail)

    /** 机器翻译网络错误。 */
    data class Transport(val detail: String) : MTServiceError(detail)

    /** 机器翻译返回了无法识别的响应。 */
    data object InvalidResponse : MTServiceError("机器翻译返回了无法识别的响应")

    /**
     * Only rate limiting (429) and the listed server errors are retried for HTTP failures.
     * Transport errors always are, and InvalidResponse never is.
     */
    val isRetryable: Boolean
        get() =
            when (this) {
                is RequestFailed -> code in setOf(429, 500, 502, 503, 504)
                is Transport -> true
                InvalidResponse -> false
            }
}
