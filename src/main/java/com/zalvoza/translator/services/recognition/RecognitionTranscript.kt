/*
 * Holds one piece of recognized text with its sentence ID; language falls back to
 * UNDETERMINED_LANGUAGE, and both times may be null.
 */
package com.zalvoza.translator.services.recognition

data class RecognitionTranscript(
    val text: String,
    val language: String = UNDETERMINED_LANGUAGE,
    val sentenceID: String,
    val beginTimeMillis: Int? = null,
    val endTimeMillis: Int? = null
) {
    companion object {
        const val UNDETERMINED_LANGUAGE: String = "und"
    }
}
