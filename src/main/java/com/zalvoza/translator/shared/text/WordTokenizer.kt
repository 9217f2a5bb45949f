/*
 * Splits text into WordTokens using the locale's BreakIterator word boundaries. wordRanges keeps
 * only the boundary segments that hold a letter or digit. tokenize walks those segments with a
 * cursor: the gap before the first word becomes leading text, and each later gap becomes trailing
 * text of the previous token. A gap made only of hyphen or apostrophe characters instead joins the
 * neighbouring words into one token. Concatenating every token's parts therefore reproduces the
 * input.
 */
package com.zalvoza.translator.shared.text

import java.text.BreakIterator
import java.util.Locale

class WordTokenizer(
    private val locale: Locale = Locale.ENGLISH,
) {
    /**
     * For "well-known cat." the ranges are "well", "known" and "cat". The "-" gap merges the first
     * two into "well-known". The " " gap becomes its trailing text, "cat" becomes token 1, and "."
     * is appended last.
     */
    fun tokenize(text: String): List<WordToken> {
        if (text.isEmpty()) {
            return emptyList()
        }

        val ranges = wordRanges(text)
        if (ranges.isEmpty()) {
            return emptyList()
        }

        val tokens = mutableListOf<WordToken>()
        // End index of the last consumed word range; text from here to the next range start is the
        // separator.
        var cursor = 0

        for (range in ranges) {
            val segment = text.substring(range.start, range.end)
            if (segment.isEmpty()) {
                continue
            }

            val lastToken = tokens.lastOrNull()
            if (lastToken != null) {
                val separator = text.substring(cursor, range.start)
                // Words joined only by hyphens or apostrophes become a single token.
                if (shouldMerge(separator)) {
                    tokens[tokens.lastIndex] = lastToken.copy(
                        text = lastToken.text + separator + segment,
                    )
                } else {
                    tokens[tokens.lastIndex] = lastToken.copy(
                        trailingText = lastToken.trailingText + separator,
                    )
                    tokens += WordToken(
                        id = tokens.size,
                        text = segment,
                    )
                }
            } else {
                tokens += WordToken(
                    id = 0,
                    leadingText = text.substring(cursor, range.start),
                    text = segment,
                )
            }

            cursor = range.end
        }

        // The last token absorbs any text after the final word; tokens is non-empty here because
        // ranges was.
        tokens.lastOrNull()?.let { last ->
            tokens[tokens.lastIndex] = last.copy(
                trailingText = last.trailingText + text.substring(cursor, text.length),
            )
        }

        return tokens
    }

    private fun wordRanges(text: String): List<TextRange> {
        val iterator = BreakIterator.getWordInstance(locale)
        iterator.setText(text)

        val ranges = mutableListOf<TextRange>()
        // Each pair of consecutive boundaries forms one segment, until next() returns DONE.
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            val segment = text.substring(start, end)
            if (isWordSegment(segment)) {
                ranges += TextRange(start, end)
            }
            start = end
            end = iterator.next()
        }
        return ranges
    }

    private fun isWordSegment(segment: String): Boolean {
        // Whitespace and punctuation segments are dropped here, so they end up as separator text
        // in tokenize.
        return segment.any { it.isLetterOrDigit() }
    }

    private fun shouldMerge(separator: String): Boolean {
        // all() is true for an empty string, so the isNotEmpty check keeps directly adjacent words
        // from merging.
        return separator.isNotEmpty() && separator.all { mergeCharacters.contains(it) }
    }

    private companion object {
        /**
         * Hyphen, dash and minus variants, plus the ASCII apostrophe and the right single
         * quotation mark.
         */
        private val mergeCharacters = setOf(
            '-',
            '\u2010',
            '\u2011',
            '\u2012',
            '\u2013',
            '\u2014',
            '\u2015',
            '\u2212',
            '\ufe58',
            '\uff0d',
            '\'',
            '\u2019',
        )
    }

    /**
     * Half-open [start, end) indices, used directly with substring.
     */
    private data class TextRange(
        val start: Int,
        val end: Int,
    )
}
