/*
 * Serializable wire record for one listening event, wrapping its segment payload.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class ListenEvent(
    val eventId: String,
    val schemaVersion: Int,
    val deviceSn: String,
    val eventType: String,
    val timezone: String,
    val payload: ListenSegmentPayload,
)
