/*
 * Serializable record with the same six fields as TextbookWordView, which kotlinx.serialization
 * can encode.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.Serializable

/**
 * Property names become the encoded keys, so renaming a property changes the serialized output.
 */
@Serializable
data class TextbookWordViewedPayload(
    val textbookId: String,
    val unitId: String,
    val wordId: String,
    val textbookName: String,
    val unitName: String,
    val unitTotalWords: Int,
)
