/*
 * Holds the client's key, model, endpoint, and timeout and retry defaults.
 */
package com.zalvoza.translator.services.llm.shared

data class LiteLLMChatCompletionClientConfiguration(
    val apiKey: String,
    val model: String,
    val endpoint: String,
    val timeoutInterval: Double = 15.0,
    val maxRetryCount: Int = 1,
)
