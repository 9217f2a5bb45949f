/*
 * Splits a sentence into runs marked for highlighting, using the tokenizer's word text and its
 * leading and trailing text. Each token yields up to three segments, kept in token order.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import com.zalvoza.translator.shared.text.WordTokenizer

object ScenarioPracticeHighlightedTextRenderer {
    fun makeSegments(
        text: String,
        matchedTokenIDs: Set<Int>,
        tokenizer: WordTokenizer = WordTokenizer()
    ): List<ScenarioPracticeHighlightedTextSegment> {
        if (text.isEmpty()) {
            return emptyList()
        }
        val tokens = tokenizer.tokenize(text)
        if (tokens.isEmpty()) {
            // If the tokenizer finds no words, the whole text comes back as a single segment that
            // is not highlighted.
            return listOf(ScenarioPracticeHighlightedTextSegment(text, false))
        }
        // Surrounding text is highlighted only when every token matched.
        val allTokensMatched = tokens.all { matchedTokenIDs.contains(it.id) }
        return buildList {
            for (it in tokens) {
                if (it.leadingText.isNotEmpty()) {
                    add(
                        ScenarioPracticeHighlightedTextSegment(
                            it.leadingText,
                            allTokensMatched
                        )
                    )
                }
                // Each word is highlighted by its own id. With tokens 0 and 1 and a matched set of
                // {0}, only the first word is highlighted and its surrounding text stays plain.
                // With {0, 1}, the surrounding text is highlighted too. Ids with no token have no
                // effect.
                add(
                    ScenarioPracticeHighlightedTextSegment(
                        it.text,
                        matchedTokenIDs.contains(it.id)
                    )
                )
                if (it.trailingText.isNotEmpty()) {
                    add(
                        ScenarioPracticeHighlightedTextSegment(
                            it.trailingText,
                            allTokensMatched
                        )
                    )
                }
            }
        }
    }
}
