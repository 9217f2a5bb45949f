/*
 * Holds a chat completion's text and its optional finish reason.
 */
package com.zalvoza.translator.services.llm.shared

data class LiteLLMChatCompletionResult(
    val content: String,
    val finishReason: String?,
)
