/*
 * Serializable holder for learning event results, where a missing results field decodes to an
 * empty list.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.Serializable

@Serializable
data class LearningBatchData(
    val results: List<LearningEventResult> = emptyList(),
)
