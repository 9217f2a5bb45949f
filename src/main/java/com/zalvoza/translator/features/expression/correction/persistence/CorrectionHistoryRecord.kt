package com.zalvoza.translator.features.expression.correction.persistence

/**
 * id, orderIndex and audio path are also kept outside payloadJson.
 */
data class CorrectionHistoryRecord(
    val id: String,
    val orderIndex: Int,
    val payloadJson: String,
    val referencedAudioPath: String?
)
