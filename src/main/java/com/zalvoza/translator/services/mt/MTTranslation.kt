/*
 * Holds one translation result, with optional detected language and token usage.
 */
package com.zalvoza.translator.services.mt

data class MTTranslation(
    val id: String,
    val translatedText: String,
    val detectedSourceLanguage: String?,
    val usage: MTUsage?
)
