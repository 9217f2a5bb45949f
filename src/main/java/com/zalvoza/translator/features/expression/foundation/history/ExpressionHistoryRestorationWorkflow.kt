/*
 * Restores history from a store in four steps. It loads a snapshot, sanitizes each item against
 * the file manager, writes back only the items that changed, and returns the result with
 * normalized referenced paths. If loading fails, it returns an empty outcome that forbids
 * orphan-file cleanup. If saving fails, the error is only logged and the sanitized items are still
 * returned.
 */
package com.zalvoza.translator.features.expression.foundation.history

import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging

import java.util.concurrent.CancellationException

internal class ExpressionHistoryRestorationWorkflow<Item, Store>(
    private val loadSnapshot: suspend (Store) -> ExpressionHistorySnapshot<Item>,
    private val sanitizeItem: (Item, PersistenceAudioFileManaging) -> Item,
    private val persistCorrectedItems: suspend (Store, List<Item>) -> Unit,
    private val log: (String) -> Unit,
) {
    suspend fun restore(
        store: Store,
        fileManager: PersistenceAudioFileManaging,
    ): ExpressionHistoryRestorationOutcome<Item> {
        val snapshot = try {
            loadSnapshot(store)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            log("Failed to load history: ${error.message ?: error.toString()}")
            return ExpressionHistoryRestorationOutcome(
                items = emptyList(),
                referencedAudioPaths = emptySet(),
                canCleanOrphanAudioFiles = false,
            )
        }

        val sanitizedItems = mutableListOf<Item>()
        val correctedItems = mutableListOf<Item>()
        snapshot.items.forEach { item ->
            val sanitizedItem = sanitizeItem(item, fileManager)
            sanitizedItems += sanitizedItem
            // Items are compared with equals, so items that come back equal are not written back.
            if (sanitizedItem != item) {
                correctedItems += sanitizedItem
            }
        }

        if (correctedItems.isNotEmpty()) {
            try {
                persistCorrectedItems(store, correctedItems)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                log("Failed to save restored history: ${error.message ?: error.toString()}")
            }
        }

        // Paths are normalized into a linked set, so snapshot order is kept and paths that
        // normalize to the same value collapse into one.
        return ExpressionHistoryRestorationOutcome(
            items = sanitizedItems,
            referencedAudioPaths = snapshot.referencedAudioPaths
                .mapTo(linkedSetOf(), PersistencePathNormalizer::normalizedPath),
            canCleanOrphanAudioFiles = true,
        )
    }
}
