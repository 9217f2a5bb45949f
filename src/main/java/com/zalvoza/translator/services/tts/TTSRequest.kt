/*
 * Carries one item's text and target language for speech synthesis.
 */
package com.zalvoza.translator.services.tts

data class TTSRequest(
    val itemID: String,
    val text: String,
    val targetLanguage: String,
)
