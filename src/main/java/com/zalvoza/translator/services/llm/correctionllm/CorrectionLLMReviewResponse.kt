/*
 * Serializable review reply with a message and an integer result; correctedSentence is null when
 * the field is absent.
 */
package com.zalvoza.translator.services.llm.correctionllm

import kotlinx.serialization.Serializable

@Serializable
internal data class CorrectionLLMReviewResponse(
    val message: String,
    val correctedSentence: String? = null,
    val result: Int
)
