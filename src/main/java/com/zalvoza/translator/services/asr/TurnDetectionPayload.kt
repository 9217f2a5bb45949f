/*
 * Serializable turn-detection settings: a type, a threshold and a silence duration, with the
 * duration written as silence_duration_ms.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TurnDetectionPayload(
    val type: String,
    val threshold: Double,
    @SerialName("silence_duration_ms")
    val silenceDurationMS: Int,
)
