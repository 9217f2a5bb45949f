/*
 * Serializable holder for event results; the list defaults to empty when the field is absent.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.Serializable

@Serializable
data class TextbookBatchData(
    val results: List<TextbookEventResult> = emptyList(),
)
