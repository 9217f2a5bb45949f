/*
 * Serializable request body with the model, a streaming flag, an optional nested response format
 * type and the chat messages.
 */
package com.zalvoza.translator.services.llm.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LiteLLMChatCompletionRequest(
    val model: String,
    val stream: Boolean,
    @SerialName("response_format")
    val responseFormat: ResponseFormat?,
    val messages: List<LiteLLMChatMessage>
) {
    @Serializable
    data class ResponseFormat(
        val type: String
    )
}
