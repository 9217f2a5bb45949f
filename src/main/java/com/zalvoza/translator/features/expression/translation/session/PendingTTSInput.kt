/*
 * Groups an id, translated text and target language into one immutable value.
 */
package com.zalvoza.translator.features.expression.translation.session

data class PendingTTSInput(
    val id: String,
    val translatedText: String,
    val targetLanguage: String
)
