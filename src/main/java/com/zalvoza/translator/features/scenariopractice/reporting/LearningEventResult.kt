/*
 * Serializable outcome for one event; defaults let decoding succeed when any field is absent.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import kotlinx.serialization.Serializable

@Serializable
data class LearningEventResult(
    val eventId: String = "",
    val status: String = "",
    val code: String? = null,
    val retryable: Boolean? = null,
)
