/*
 * Pairs a token id with a piece of text, pointing at a WordToken by its id.
 */
package com.zalvoza.translator.shared.text

data class WordTokenSelection(
    val tokenID: Int,
    val text: String,
)
