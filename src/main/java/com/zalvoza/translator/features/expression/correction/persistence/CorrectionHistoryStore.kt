/*
 * Declares the suspending persistence contract for correction segments: a combined startup
 * snapshot, separate reads of segments and referenced audio paths, single and batch upserts, and
 * deletion by id or in full.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment

interface CorrectionHistoryStore {
    suspend fun loadStartupSnapshot(): CorrectionHistoryStartupSnapshot

    suspend fun loadSegments(): List<CorrectionSegment>

    suspend fun loadReferencedAudioPaths(): Set<String>

    suspend fun upsertSegment(segment: CorrectionSegment)

    suspend fun upsertSegments(segments: List<CorrectionSegment>)

    suspend fun deleteSegment(id: String)

    suspend fun deleteAllSegments()
}
