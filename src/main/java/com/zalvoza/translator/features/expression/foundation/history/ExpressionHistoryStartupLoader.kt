/*
 * Builds a history store at startup, restores its items, and may then delete audio files that no
 * restored item references. Store creation and restoration share one guard, so a failure in either
 * is logged and yields no store and no items. A cleanup failure is logged on its own, and the
 * restored store is still returned.
 */
package com.zalvoza.translator.features.expression.foundation.history

import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import java.io.File
import java.util.concurrent.CancellationException

class ExpressionHistoryStartupLoader<Store, Item>(
    private val storeFactory: () -> Store,
    private val fileManager: PersistenceAudioFileManaging,
    private val audioDirectory: File?,
    private val restoreItems: suspend (
        Store,
        PersistenceAudioFileManaging
    ) -> ExpressionHistoryRestorationOutcome<Item>,
    private val cleanOrphanAudioFiles: (
        PersistenceAudioFileManaging,
        File?,
        Set<String>
    ) -> Unit,
    private val logInitializationFailure: (String) -> Unit
) {
    suspend fun load(): ExpressionHistoryStartupLoadResult<Store, Item> {
        return try {
            val store = storeFactory()
            val outcome = restoreItems(store, fileManager)
            // Cleanup is skipped unless the restoration outcome allows it, and the outcome's
            // referenced paths are the ones kept.
            if (outcome.canCleanOrphanAudioFiles) {
                try {
                    cleanOrphanAudioFiles(
                        fileManager,
                        audioDirectory,
                        outcome.referencedAudioPaths
                    )
                } catch (error: CancellationException) {
                    // Here and in the outer guard, cancellation is rethrown before the catch-all
                    // so it propagates instead of being logged as a failure.
                    throw error
                } catch (error: Throwable) {
                    logInitializationFailure(
                        "Failed to clean orphan audio files: ${error.message ?: error}"
                    )
                }
            }
            ExpressionHistoryStartupLoadResult(
                historyStore = store,
                initialItems = outcome.items
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logInitializationFailure(
                "Failed to initialize history store: ${error.message ?: error}"
            )
            ExpressionHistoryStartupLoadResult(
                historyStore = null,
                initialItems = emptyList()
            )
        }
    }
}
