/*
 * Holds one saved word: dictionary key, headword, optional phonetic, translation summary and lines
 * as JSON, raw entry JSON, optional audio metadata, favorite flag and timestamps. The secondary
 * constructor copies key, word, phonetic, summary and lines from a VocabularyEcdictEntry. In both
 * constructors the default id is a new random UUID string, evaluated per call.
 */
package com.zalvoza.translator.features.vocabularybook

import java.time.Instant
import java.util.UUID

data class VocabularyRecord(
    val id: String = UUID.randomUUID().toString(),
    val key: String,
    val word: String,
    val phonetic: String?,
    val translationSummary: String,
    val translationLinesJson: String,
    val rawEntryJson: String,
    val audio: VocabularyAudioMetadata?,
    val isFavorite: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    constructor(
        id: String = UUID.randomUUID().toString(),
        entry: VocabularyEcdictEntry,
        rawEntryJson: String,
        audio: VocabularyAudioMetadata?,
        isFavorite: Boolean,
        createdAt: Instant,
        updatedAt: Instant,
    ) : this(
        id = id,
        key = entry.key,
        word = entry.word,
        phonetic = entry.phonetic,
        translationSummary = entry.translationSummary,
        translationLinesJson = entry.translationLinesJson,
        rawEntryJson = rawEntryJson,
        audio = audio,
        isFavorite = isFavorite,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
}
