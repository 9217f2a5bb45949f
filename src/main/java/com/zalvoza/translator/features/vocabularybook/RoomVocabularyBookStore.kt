/*
 * Connects the vocabulary store interface to the Room DAO. Reads pass through
 * VocabularyBookRecordMapper to become domain records, and writes map domain records back into
 * persistence rows before they reach the DAO.
 */
package com.zalvoza.translator.features.vocabularybook

import java.time.Instant

internal class RoomVocabularyBookStore(
    private val dao: VocabularyBookDao,
) : VocabularyBookStore {
    /**
     * The order is whatever the DAO query returns; this method does no sorting of its own.
     */
    override suspend fun loadRecords(): List<VocabularyRecord> =
        dao.loadRecords().map { VocabularyBookRecordMapper.makeRecord(it) }

    override suspend fun findByKey(key: String): VocabularyRecord? =
        dao.findRecordByKey(key)?.let { VocabularyBookRecordMapper.makeRecord(it) }

    override suspend fun upsert(record: VocabularyRecord) {
        dao.upsert(VocabularyBookRecordMapper.makePersistenceRecord(record))
    }

    override suspend fun updateFavorite(key: String, isFavorite: Boolean, updatedAt: Instant) {
        dao.updateFavorite(key, isFavorite)
    }

    override suspend fun updateAudioMetadata(key: String, audio: VocabularyAudioMetadata?, updatedAt: Instant) {
        // The audio metadata is split into separate arguments. A null audio passes null for each
        // of them, and the timestamp is stored as epoch milliseconds.
        dao.updateAudioMetadata(
            key,
            audio?.localRelativePath,
            audio?.durationSeconds,
            audio?.remoteUrl,
            audio?.ttsCharacters,
            audio?.playbackTraceId,
            updatedAt.toEpochMilli(),
        )
    }

    override suspend fun delete(key: String) {
        dao.deleteByKey(key)
    }

    override suspend fun deleteAll() {
        dao.deleteAll()
    }

    /**
     * Turning the DAO's list into a set means a duplicate path appears only once.
     */
    override suspend fun loadReferencedAudioRelativePaths(): Set<String> =
        dao.loadReferencedAudioRelativePaths().toSet()
}
