/*
 * Failures thrown by moderate: an unusable reply or blank input, a failed request, or a transport
 * problem, each carrying a message.
 */
package com.zalvoza.translator.services.llm.contentmoderation

sealed class ContentModerationServiceError(message: String) : Exception(message) {
    data object InvalidResponse : ContentModerationServiceError("内容审核返回了无法识别的响应")
    data class RequestFailed(val detail: String) : ContentModerationServiceError(detail)
    data class Transport(val detail: String) : ContentModerationServiceError(detail)
}
