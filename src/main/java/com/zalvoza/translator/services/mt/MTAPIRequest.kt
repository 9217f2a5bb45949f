/*
 * Describes a JSON request body for a translation API, holding a model name, role/content messages
 * and language options; kotlinx.serialization renames the snake_case fields.
 */
package com.zalvoza.translator.services.mt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MTAPIRequest(
    val model: String,
    val messages: List<Message>,
    @SerialName("translation_options")
    val translationOptions: TranslationOptions
) {
    @Serializable
    data class Message(
        val role: String,
        val content: String
    )

    @Serializable
    data class TranslationOptions(
        @SerialName("source_lang")
        val sourceLang: String,
        @SerialName("target_lang")
        val targetLang: String
    )
}
