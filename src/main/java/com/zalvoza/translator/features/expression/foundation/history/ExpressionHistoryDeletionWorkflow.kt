/*
 * Deletes one history item or all of them through injected store callbacks, then reports what the
 * caller must still do: which ID was removed, whether the list is cleared, whether playback must
 * stop, and which audio files to remove. The workflow keeps no state of its own. Items and store
 * are passed in on each call, and the callbacks decide how they are read.
 */
package com.zalvoza.translator.features.expression.foundation.history

class ExpressionHistoryDeletionWorkflow<Item, Store, ID>(
    private val deleteItemInStore: suspend (Store, ID) -> Unit,
    private val deleteAllInStore: suspend (Store) -> Unit,
    private val itemID: (Item) -> ID,
    private val isItemPlaying: (Item) -> Boolean,
    private val itemAudioPaths: (Item) -> List<String>,
) {
    suspend fun deleteItem(
        id: ID,
        items: List<Item>,
        store: Store,
    ): ExpressionHistoryDeletionOutcome<ID> {
        // An ID not found in the list leaves the store untouched and returns an outcome with
        // nothing to delete or stop.
        val item = items.firstOrNull { itemID(it) == id }
            ?: return ExpressionHistoryDeletionOutcome(
                deletedItemID = null,
                clearsAllItems = false,
                shouldStopPlayback = false,
                audioPathsToDelete = emptyList(),
            )

        deleteItemInStore(store, id)
        return ExpressionHistoryDeletionOutcome(
            deletedItemID = id,
            clearsAllItems = false,
            shouldStopPlayback = isItemPlaying(item),
            audioPathsToDelete = itemAudioPaths(item),
        )
    }

    suspend fun deleteAllItems(
        items: List<Item>,
        store: Store,
    ): ExpressionHistoryDeletionOutcome<ID> {
        deleteAllInStore(store)
        return ExpressionHistoryDeletionOutcome(
            deletedItemID = null,
            clearsAllItems = true,
            shouldStopPlayback = items.any(isItemPlaying),
            audioPathsToDelete = items.flatMap(itemAudioPaths),
        )
    }
}
