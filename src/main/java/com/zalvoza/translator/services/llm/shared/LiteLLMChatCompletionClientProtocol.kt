/*
 * Declares a suspending completion call that takes chat messages and an optional response format
 * and returns a string.
 */
package com.zalvoza.translator.services.llm.shared

interface LiteLLMChatCompletionClientProtocol {
    suspend fun complete(
        messages: List<LiteLLMChatMessage>,
        responseFormat: LiteLLMResponseFormat? = null
    ): String
}
