package com.zalvoza.translator.features.scenariopractice.persistence

import kotlinx.serialization.Serializable

/**
 * The shape ScenarioPracticeMapper encodes into and decodes from contentJson.
 */
@Serializable
internal data class ExerciseContentData(
    val originalText: String,
    val translatedText: String,
)
