package com.zalvoza.translator.features.vocabularybook

/**
 * Phonetic and audio fields are nullable, so a word can be stored without them.
 */
data class VocabularyBookRecord(
    val id: String,
    val key: String,
    val word: String,
    val phonetic: String?,
    val translationSummary: String,
    val translationLinesJson: String,
    val rawEntryJson: String,
    val audioLocalRelativePath: String?,
    val audioDurationSeconds: Double?,
    val audioRemoteUrl: String?,
    val ttsCharacters: Int?,
    val playbackTraceId: String?,
    val isFavorite: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
