/*
 * Holds one detection result: a detected language tagged with an id.
 */
package com.zalvoza.translator.services.mt

data class AliMTLanguageDetection(
    val id: String,
    val detectedLanguage: String,
)
