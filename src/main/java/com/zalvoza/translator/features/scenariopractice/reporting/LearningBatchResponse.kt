/*
 * Serializable model of a learning batch reply; every field defaults to null, so JSON missing any
 * of these keys still decodes.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LearningBatchResponse(
    val type: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    val data: LearningBatchData? = null,
    val error: LearningError? = null,
)
