/*
 * Holds displayable text either raw or as tokens, and both forms can be read back as one string.
 */
package com.zalvoza.translator.shared.text

sealed class TokenizedTextPresentation {
    data class Plain(val text: String) : TokenizedTextPresentation()

    data class Tokenized(val tokens: List<WordToken>) : TokenizedTextPresentation()

    val plainText: String
        get() =
            when (this) {
                is Plain -> text
                is Tokenized ->
                    tokens.joinToString(separator = "") { token ->
                        token.leadingText + token.text + token.trailingText
                    }
            }
}
