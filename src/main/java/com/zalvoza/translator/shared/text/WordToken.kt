/*
 * Holds one word of a tokenized string with the non-word text around it. Joining leadingText, text
 * and trailingText of each token in order rebuilds the string that WordTokenizer split.
 * isDecoratable is recomputed from text on every read.
 */
package com.zalvoza.translator.shared.text

data class WordToken(
    val id: Int = 0,
    val leadingText: String = "",
    val text: String = "",
    val trailingText: String = "",
) {
    val isDecoratable: Boolean
        get() = isDecoratableTokenText(text)

    companion object {
        private const val ASCII_MAX = 127

        // Decoratable: contains no digits and at least one ASCII letter.
        private fun isDecoratableTokenText(text: String): Boolean {
            var hasLetter = false
            for (character in text) {
                if (character.isDigit()) {
                    return false
                }
                // Any Unicode digit rejects the token at once, but only ASCII letters count. So
                // "café" passes through c, a and f, "é" alone fails, and "x2" fails.
                if (character.code <= ASCII_MAX && character.isLetter()) {
                    hasLetter = true
                }
            }
            return hasLetter
        }
    }
}
