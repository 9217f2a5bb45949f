/*
 * Serializable event record wrapping a scenario-completed payload with device, timezone and
 * schema-version metadata for learning reporting.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class LearningEvent(
    val eventId: String,
    val schemaVersion: Int,
    val deviceSn: String,
    val eventType: String,
    val timezone: String,
    val payload: ScenarioCompletedPayload,
)
