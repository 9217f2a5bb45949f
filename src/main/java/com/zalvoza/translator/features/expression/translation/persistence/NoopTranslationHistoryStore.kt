/*
 * Implements TranslationHistoryStore with no storage at all: every load returns an empty list or
 * set, and every write or delete does nothing. Nothing persists, so a startup snapshot is always
 * empty.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import com.zalvoza.translator.features.expression.translation.session.TranslationSegment

class NoopTranslationHistoryStore : TranslationHistoryStore {
    override suspend fun loadStartupSnapshot(): TranslationHistoryStartupSnapshot =
        TranslationHistoryStartupSnapshot(emptyList(), emptySet())

    override suspend fun loadSegments(): List<TranslationSegment> = emptyList()

    override suspend fun loadReferencedAudioPaths(): Set<String> = emptySet()

    override suspend fun upsertSegment(segment: TranslationSegment) = Unit

    override suspend fun upsertSegments(segments: List<TranslationSegment>) = Unit

    override suspend fun deleteSegment(id: String) = Unit

    override suspend fun deleteAllSegments() = Unit
}
