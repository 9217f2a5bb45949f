/*
 * Decodes language-detection reply JSON, reading the detected language from its "DetectedLanguage"
 * key.
 */
package com.zalvoza.translator.services.mt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AliMTDetectionResponse(
    @SerialName("DetectedLanguage")
    val detectedLanguage: String,
)
