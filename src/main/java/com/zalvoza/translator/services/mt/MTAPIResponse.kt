package com.zalvoza.translator.services.mt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chat-completions reply of the MT endpoint: the translation is choices[0].message.content; usage
 * is optional. A reply without choices decodes to an empty list.
 */
@Serializable
internal data class MTAPIResponse(
    val choices: List<Choice> = emptyList(),
    val usage: Usage? = null,
) {
    @Serializable
    data class Choice(
        val message: Message? = null,
    )

    @Serializable
    data class Message(
        val content: String? = null,
    )

    @Serializable
    data class Usage(
        @SerialName("prompt_tokens")
        val promptTokens: Int = 0,
        @SerialName("completion_tokens")
        val completionTokens: Int = 0,
        @SerialName("total_tokens")
        val totalTokens: Int = 0,
    )
}
