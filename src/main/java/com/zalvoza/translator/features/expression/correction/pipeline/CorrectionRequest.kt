/*
 * Input to a correction call: transcript text and its language, tagged by an id.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

data class CorrectionRequest(
    val id: String,
    val transcriptText: String,
    val languageCode: String
)
