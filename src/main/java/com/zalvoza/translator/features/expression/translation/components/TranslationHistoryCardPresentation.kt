/*
 * Holds what one history card shows: source text that may be null, one Content state and the
 * creation time. Content is sealed, so a card is either Ready with tokenized translated text or in
 * one of five states that carry only a status message.
 */
package com.zalvoza.translator.features.expression.translation.components

import com.zalvoza.translator.shared.text.TokenizedTextPresentation
import java.time.Instant

data class TranslationHistoryCardPresentation(
    val sourceText: TokenizedTextPresentation?,
    val content: Content,
    val createdAt: Instant,
) {
    sealed class Content {
        data class Processing(val statusText: String) : Content()

        data class Ready(val translatedText: TokenizedTextPresentation) : Content()

        data class Failed(val statusText: String) : Content()

        data class Blocked(val statusText: String) : Content()

        data class Interrupted(val statusText: String) : Content()

        data class Unsupported(val statusText: String) : Content()
    }
}
