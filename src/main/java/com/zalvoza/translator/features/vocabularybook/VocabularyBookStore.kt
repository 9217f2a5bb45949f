/*
 * Persistence contract for vocabulary records addressed by a string key. Favorite and audio
 * updates carry the timestamp to store, and the audio metadata argument may be null.
 */
package com.zalvoza.translator.features.vocabularybook

import java.time.Instant

interface VocabularyBookStore {
    suspend fun loadRecords(): List<VocabularyRecord>

    suspend fun loadReferencedAudioRelativePaths(): Set<String>

    suspend fun findByKey(key: String): VocabularyRecord?

    suspend fun upsert(record: VocabularyRecord)

    suspend fun updateFavorite(key: String, isFavorite: Boolean, updatedAt: Instant)

    suspend fun updateAudioMetadata(key: String, audio: VocabularyAudioMetadata?, updatedAt: Instant)

    suspend fun delete(key: String)

    suspend fun deleteAll()
}
