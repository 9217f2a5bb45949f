/*
 * Serializable record for one textbook word-view event, with device serial, timezone and word
 * payload.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.Serializable

@Serializable
data class TextbookEvent(
    val eventId: String,
    val schemaVersion: Int,
    val deviceSn: String,
    val eventType: String,
    val timezone: String,
    val payload: TextbookWordViewedPayload,
)
