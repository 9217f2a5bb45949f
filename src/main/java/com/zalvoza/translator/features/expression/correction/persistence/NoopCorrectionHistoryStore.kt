/*
 * Stands in for history persistence by loading nothing and discarding every write, so callers
 * always see an empty history.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment

class NoopCorrectionHistoryStore : CorrectionHistoryStore {
    override suspend fun loadStartupSnapshot(): CorrectionHistoryStartupSnapshot {
        // An empty segment list and an empty referenced-path set, consistent with what
        // loadSegments and loadReferencedAudioPaths return.
        return CorrectionHistoryStartupSnapshot(emptyList(), emptySet())
    }

    override suspend fun loadSegments(): List<CorrectionSegment> {
        return emptyList()
    }

    override suspend fun loadReferencedAudioPaths(): Set<String> {
        return emptySet()
    }

    override suspend fun upsertSegment(segment: CorrectionSegment) {
    }

    override suspend fun upsertSegments(segments: List<CorrectionSegment>) {
    }

    override suspend fun deleteSegment(id: String) {
    }

    override suspend fun deleteAllSegments() {
    }
}
