/*
 * Serializable chat message pairing a role with its text content.
 */
package com.zalvoza.translator.services.llm.shared

import kotlinx.serialization.Serializable

@Serializable
data class LiteLLMChatMessage(
    val role: String,
    val content: String,
)
