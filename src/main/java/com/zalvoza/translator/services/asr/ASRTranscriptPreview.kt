/*
 * Interim transcript where stableText defaults to the whole text and unstableText to null unless
 * the caller gives a split.
 */
package com.zalvoza.translator.services.asr

data class ASRTranscriptPreview(
    val text: String,
    val language: String,
    val eventID: String,
    val itemID: String,
    val contentIndex: Int = 0,
    val emotion: String? = null,
    val stableText: String = text,
    val unstableText: String? = null,
)
