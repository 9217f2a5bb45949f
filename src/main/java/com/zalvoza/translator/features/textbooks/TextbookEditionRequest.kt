/*
 * Input to TextbookEditionService.fetchEditions, carrying one query string that has a default.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookEditionRequest(
    val query: String = "",
)
