/*
 * One finished transcript segment, keyed by event and item IDs, with optional emotion and begin
 * and end times in milliseconds.
 */
package com.zalvoza.translator.services.asr

data class ASRTranscriptFinal(
    val text: String,
    val language: String,
    val eventID: String,
    val itemID: String,
    val contentIndex: Int = 0,
    val emotion: String? = null,
    val beginTimeMillis: Int? = null,
    val endTimeMillis: Int? = null,
)
