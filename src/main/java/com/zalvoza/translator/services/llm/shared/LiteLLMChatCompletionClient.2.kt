package com.zalvoza.translator.services.llm.shared

import com.zalvoza.translator.shared.observability.AppLogField

private fun LiteLLMClientError.logFields(): List<AppLogField> {
    return when (this) {
        is LiteLLMClientError.RequestFailed -> {
            // listOfNotNull drops the status field when the detail carries no parsable "HTTP "
            // code.
            listOfNotNull(
                AppLogField.string("网络阶段", "LLM请求"),
                httpStatusCodeFromDetail(detail)?.let { AppLogField.int("HTTP状态码", it) },
                AppLogField.errorDetail(detail)
            )
        }

        is LiteLLMClientError.Transport -> {
            listOf(
                AppLogField.string("网络阶段", "LLM请求"),
                AppLogField.errorDetail(detail)
            )
        }

        is LiteLLMClientError.InvalidResponse -> {
            listOf(
                AppLogField.string("错误类型", "InvalidResponse"),
                AppLogField.errorDetail(detail)
            )
        }
    }
}

// Reads the digits that directly follow "HTTP " in the error detail.
private fun httpStatusCodeFromDetail(detail: String): Int? {
    val marker = "HTTP "
    val markerIndex = detail.indexOf(marker)
    // Only the first "HTTP " counts; "HTTP 429 Too Many" gives 429, while "HTTP x" or digits
    // beyond Int range give null.
    if (markerIndex < 0) return null

    return detail
        .drop(markerIndex + marker.length)
        .takeWhile(Char::isDigit)
        .toIntOrNull()
}
