/*
 * Holds one text to run detection on, tagged with an id.
 */
package com.zalvoza.translator.services.mt

data class AliMTLanguageDetectionRequest(
    val id: String,
    val sourceText: String,
)
