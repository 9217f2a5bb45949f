/*
 * Carries one text to translate, with its id and languages; only the source language may be null.
 */
package com.zalvoza.translator.services.mt

data class MTRequest(
    val id: String,
    val sourceText: String,
    val sourceLanguage: String?,
    val targetLanguage: String
)
