/*
 * Defines the suspend storage contract for translation segments, together with a helper that tags
 * history issues for AppPersistenceLogger.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.shared.observability.AppPersistenceLogger

interface TranslationHistoryStore {
    suspend fun loadSegments(): List<TranslationSegment>
    suspend fun loadReferencedAudioPaths(): Set<String>
    /**
     * Read by the startup loader's restoration workflow. Its referencedAudioPaths is mapped into
     * the shared history snapshot.
     */
    suspend fun loadStartupSnapshot(): TranslationHistoryStartupSnapshot
    suspend fun upsertSegment(segment: TranslationSegment)
    /**
     * Batch write that the startup loader passes to its restoration workflow as the persist
     * callback.
     */
    suspend fun upsertSegments(segments: List<TranslationSegment>)
    suspend fun deleteSegment(id: String)
    suspend fun deleteAllSegments()
}

internal fun logTranslationHistoryIssue(message: String) {
    AppPersistenceLogger.logIssue(
        area = "翻译历史",
        operation = "历史操作",
        message = message
    )
}
