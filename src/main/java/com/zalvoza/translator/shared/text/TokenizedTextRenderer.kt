/*
 * Returns the token list for a tokenized presentation and null for plain text.
 */
package com.zalvoza.translator.shared.text

object TokenizedTextRenderer {
    fun tokens(forPresentation: TokenizedTextPresentation): List<WordToken>? =
        when (forPresentation) {
            is TokenizedTextPresentation.Plain -> null
            is TokenizedTextPresentation.Tokenized -> forPresentation.tokens
        }
}
