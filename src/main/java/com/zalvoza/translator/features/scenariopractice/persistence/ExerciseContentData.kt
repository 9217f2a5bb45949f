package com.zalvoza.translator.features.scenariopractice.persistence

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can encode or decode this shape.
 */
@Serializable
private data class ExerciseContentData(
    val originalText: String,
    val translatedText: String,
)
