/*
 * Bundles API key, model and endpoint, with the timeout defaulting to 15.0 and retries to 1.
 */
package com.zalvoza.translator.services.llm.correctionllm

data class CorrectionLLMConfiguration(
    val apiKey: String,
    val model: String,
    val endpoint: String,
    val timeoutInterval: Double = 15.0,
    val maxRetryCount: Int = 1
)
