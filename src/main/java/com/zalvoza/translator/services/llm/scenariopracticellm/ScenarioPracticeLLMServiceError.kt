/*
 * Sealed exception hierarchy for scenario practice generation failures, so callers can match each
 * case exhaustively.
 */
package com.zalvoza.translator.services.llm.scenariopracticellm

sealed class ScenarioPracticeLLMServiceError(message: String) : Exception(message) {
    data object InvalidResponse : ScenarioPracticeLLMServiceError("情景练习生成返回了无法识别的响应")
    /**
     * The detail string doubles as the exception message.
     */
    data class RequestFailed(val detail: String) : ScenarioPracticeLLMServiceError(detail)
    data class Transport(val detail: String) : ScenarioPracticeLLMServiceError(detail)
}
