/*
 * Serializable review reply whose computed properties turn blank text into null and join the
 * non-blank message and corrected sentence.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

import kotlinx.serialization.Serializable

@Serializable
data class CorrectionReviewPayload(
    val message: String,
    val correctedSentence: String? = null,
    val result: Int? = null
) {
    /** result=0 表示敏感内容 */
    val isSensitive: Boolean get() = result == 0

    val normalizedMessage: String?
        get() = message.trim().ifEmpty { null }

    val normalizedCorrectedSentence: String?
        get() = correctedSentence?.trim()?.ifEmpty { null }

    val spokenText: String?
        get() {
            // For example, message " Good " with correctedSentence "  " gives "Good", and both
            // blank give null.
            val chunks = listOfNotNull(normalizedMessage, normalizedCorrectedSentence)
            return chunks.joinToString("\n").ifEmpty { null }
        }
}
