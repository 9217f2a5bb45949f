/*
 * Holds connection settings that the moderation service copies field by field into its
 * chat-completion client configuration.
 */
package com.zalvoza.translator.services.llm.contentmoderation

data class ContentModerationConfiguration(
    val apiKey: String,
    val model: String,
    val endpoint: String,
    val timeoutInterval: Double = 10.0,
    val maxRetryCount: Int = 0
)
