/*
 * Serializable payload of a scenario-completed event, carrying the trimmed unit id and its clamped
 * word and sentence counts.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class ScenarioCompletedPayload(
    val unitId: String,
    val unitWordCount: Int,
    val unitSentenceCount: Int,
)
