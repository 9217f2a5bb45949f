/*
 * Turns a language-detection error into structured log fields: a type label plus the data that
 * variant carries, always followed by the retryable flag.
 */
package com.zalvoza.translator.services.mt

import com.zalvoza.translator.shared.observability.AppLogField

internal fun AliMTLanguageDetectionServiceError.logFields(): List<AppLogField> {
    val base = when (this) {
        is AliMTLanguageDetectionServiceError.RequestFailed -> listOf(
            AppLogField.string("错误类型", "请求失败"),
            AppLogField.int("HTTP状态码", code),
            AppLogField.errorDetail(detail),
            AppLogField.int("响应体长度", responseBodyLength),
        )
        is AliMTLanguageDetectionServiceError.Service -> listOf(
            AppLogField.string("错误类型", "服务错误"),
            AppLogField.string("服务错误码", code),
            AppLogField.errorDetail(detail),
        )
        is AliMTLanguageDetectionServiceError.Transport -> listOf(
            AppLogField.string("错误类型", "传输失败"),
            AppLogField.errorDetail(detail),
        )
        AliMTLanguageDetectionServiceError.InvalidResponse -> listOf(
            AppLogField.string("错误类型", "响应无法识别"),
        )
    }
    // The flag is appended after the variant fields, so InvalidResponse yields two fields,
    // Transport three, Service four and RequestFailed five.
    return base + AppLogField.bool("可重试", isRetryable)
}
