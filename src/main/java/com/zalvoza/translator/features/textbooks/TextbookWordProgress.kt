/*
 * Pairs a current position with a total count for word progress.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookWordProgress(
    val current: Int,
    val total: Int,
)
