/*
 * Persists correction segments through a DAO, with CorrectionHistoryMapper converting segments to
 * records and back. The startup snapshot combines the loaded segments with the DAO's referenced
 * audio paths, which are read in two separate DAO calls.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment

class RoomCorrectionHistoryStore(
    private val dao: CorrectionHistoryDao,
) : CorrectionHistoryStore {
    override suspend fun loadStartupSnapshot(): CorrectionHistoryStartupSnapshot {
        return CorrectionHistoryStartupSnapshot(
            segments = loadSegments(),
            referencedAudioPaths = loadReferencedAudioPaths(),
        )
    }

    override suspend fun loadSegments(): List<CorrectionSegment> {
        // mapNotNull skips any record for which makeSegment returns null instead of failing the
        // whole load.
        return dao.loadRecords().mapNotNull(CorrectionHistoryMapper::makeSegment)
    }

    override suspend fun loadReferencedAudioPaths(): Set<String> {
        return dao.loadReferencedAudioPaths().toSet()
    }

    override suspend fun upsertSegment(segment: CorrectionSegment) {
        upsertSegments(listOf(segment))
    }

    override suspend fun upsertSegments(segments: List<CorrectionSegment>) {
        // An empty batch returns without calling the DAO.
        if (segments.isEmpty()) {
            return
        }
        dao.upsertRecords(segments.map(CorrectionHistoryMapper::makeRecord))
    }

    override suspend fun deleteSegment(id: String) {
        dao.deleteRecord(id)
    }

    override suspend fun deleteAllSegments() {
        dao.deleteAllRecords()
    }
}
