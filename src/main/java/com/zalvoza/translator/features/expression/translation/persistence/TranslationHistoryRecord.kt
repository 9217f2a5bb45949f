package com.zalvoza.translator.features.expression.translation.persistence

/**
 * One stored history entry: the segment's full state is in payloadJson.
 */
data class TranslationHistoryRecord(
    val id: String,
    val orderIndex: Int,
    val payloadJson: String,
    val referencedAudioPath: String?,
)
