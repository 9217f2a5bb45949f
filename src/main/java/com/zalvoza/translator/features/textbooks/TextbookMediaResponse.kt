/*
 * Serializable payload holding a bizId plus up to three audio URLs, each null unless the data
 * supplies it.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookMediaResponse(
    val bizId: String,
    val wordAudioUrl: String? = null,
    val exampleAudioUrl: String? = null,
    val combinedAudioUrl: String? = null,
)
