/*
 * Holds the immutable view data for one correction history card: optional tokenized source text,
 * the creation time, and exactly one of five content states.
 */
package com.zalvoza.translator.features.expression.correction.components

import com.zalvoza.translator.shared.text.TokenizedTextPresentation
import java.time.Instant

data class CorrectionHistoryCardPresentation(
    val sourceText: TokenizedTextPresentation?,
    val content: Content,
    val createdAt: Instant
) {
    /**
     * Only Ready carries correction output, and either of its fields may be null; every other case
     * carries a single status string.
     */
    sealed class Content {
        data class Processing(val statusText: String) : Content()

        data class Ready(
            val message: String?,
            val correctedSentence: TokenizedTextPresentation?
        ) : Content()

        data class Failed(val statusText: String) : Content()

        data class Blocked(val statusText: String) : Content()

        data class Interrupted(val statusText: String) : Content()
    }
}
