/*
 * Error nested in a learning batch reply; the JSON key detail_code maps to detailCode, and missing
 * keys decode as null.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LearningError(
    val code: String? = null,
    @SerialName("detail_code") val detailCode: String? = null,
    val message: String? = null,
)
