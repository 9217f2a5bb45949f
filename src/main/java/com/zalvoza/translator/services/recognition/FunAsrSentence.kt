/*
 * Carries one recognized sentence's ID, text, heartbeat and end flags, plus optional millisecond
 * bounds.
 */
package com.zalvoza.translator.services.recognition

data class FunAsrSentence(
    val sentenceID: String,
    val text: String,
    val heartbeat: Boolean,
    val sentenceEnd: Boolean?,
    val beginTimeMillis: Int?,
    val endTimeMillis: Int?
)
