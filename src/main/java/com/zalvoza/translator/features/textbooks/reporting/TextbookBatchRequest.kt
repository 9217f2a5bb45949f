/*
 * Serializable payload that pairs a list of textbook events with an installation id and app
 * version.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.Serializable

@Serializable
data class TextbookBatchRequest(
    val installationId: String,
    val appVersion: String,
    val events: List<TextbookEvent>,
)
