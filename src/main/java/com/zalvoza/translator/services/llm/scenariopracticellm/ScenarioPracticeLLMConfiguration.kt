package com.zalvoza.translator.services.llm.scenariopracticellm

/**
 * timeoutInterval is passed unchanged as the client's timeoutInterval, so it is in seconds.
 */
data class ScenarioPracticeLLMConfiguration(
    val apiKey: String,
    val model: String,
    val endpoint: String,
    val timeoutInterval: Double = 15.0,
    val maxRetryCount: Int = 1
)
