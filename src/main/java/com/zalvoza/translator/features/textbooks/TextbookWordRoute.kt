/*
 * Bundles the word scope with the mode the screen opens in.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookWordRoute(
    val scope: TextbookWordScope,
    val mode: TextbookWordMode,
)
