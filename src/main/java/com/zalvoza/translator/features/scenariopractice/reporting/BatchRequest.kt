/*
 * Kotlinx-serializable payload that pairs an installation ID and app version with a list of
 * learning events.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class BatchRequest(
    val installationId: String,
    val appVersion: String,
    val events: List<LearningEvent>,
)
