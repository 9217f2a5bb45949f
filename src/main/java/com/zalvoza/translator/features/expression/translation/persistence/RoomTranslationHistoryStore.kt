/*
 * Implements TranslationHistoryStore over a Room DAO, turning segments into records and back
 * through TranslationHistoryMapper. Reads go to the DAO on each call, with nothing cached here.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import com.zalvoza.translator.features.expression.translation.session.TranslationSegment

class RoomTranslationHistoryStore(
    private val dao: TranslationHistoryDao,
) : TranslationHistoryStore {
    /**
     * Builds the snapshot from two separate DAO reads made one after the other.
     */
    override suspend fun loadStartupSnapshot(): TranslationHistoryStartupSnapshot =
        TranslationHistoryStartupSnapshot(
            loadSegments(),
            loadReferencedAudioPaths(),
        )

    /**
     * mapNotNull drops any record the mapper returns null for, so the list can be shorter than the
     * stored rows.
     */
    override suspend fun loadSegments(): List<TranslationSegment> =
        dao.loadRecords().mapNotNull(TranslationHistoryMapper::makeSegment)

    override suspend fun loadReferencedAudioPaths(): Set<String> = dao.loadReferencedAudioPaths().toSet()

    /**
     * Sends a single segment through the batch path as a one-element list.
     */
    override suspend fun upsertSegment(segment: TranslationSegment) = upsertSegments(listOf(segment))

    override suspend fun upsertSegments(segments: List<TranslationSegment>) {
        // An empty list returns before calling the DAO.
        if (segments.isEmpty()) {
            return
        }

        dao.upsertRecords(segments.map(TranslationHistoryMapper::makeRecord))
    }

    override suspend fun deleteSegment(id: String) {
        dao.deleteRecord(id)
    }

    override suspend fun deleteAllSegments() {
        dao.deleteAllRecords()
    }
}
