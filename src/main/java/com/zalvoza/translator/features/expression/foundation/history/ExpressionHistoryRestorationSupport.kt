/*
 * Repairs one restored item. It first clears an interrupted processing state, then applies the
 * missing-audio fix if the item's audio file no longer exists.
 */
package com.zalvoza.translator.features.expression.foundation.history

import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging

internal object ExpressionHistoryRestorationSupport {
    fun <Item> sanitizeRestoredItem(
        item: Item,
        fileManager: PersistenceAudioFileManaging,
        isProcessing: (Item) -> Boolean,
        interruptProcessing: (Item) -> Item,
        audioPath: (Item) -> String?,
        sanitizeMissingAudio: (Item) -> Item,
    ): Item {
        val processingSafeItem = if (isProcessing(item)) {
            interruptProcessing(item)
        } else {
            item
        }

        // Items with no audio path skip the file check. The path is read from the item after
        // processing was interrupted.
        val currentPath = audioPath(processingSafeItem) ?: return processingSafeItem
        if (fileManager.fileExists(currentPath)) {
            return processingSafeItem
        }
        return sanitizeMissingAudio(processingSafeItem)
    }
}
