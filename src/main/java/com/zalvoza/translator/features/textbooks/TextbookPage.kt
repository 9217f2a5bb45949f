/*
 * One serializable page of textbooks, as returned by TextbookService.fetchBooks.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookPage(
    val items: List<Textbook>
)
