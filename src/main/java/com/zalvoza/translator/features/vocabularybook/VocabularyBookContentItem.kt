/*
 * Renders one vocabulary row as a card in a lazy list, found by its index, and binds each of the
 * four card callbacks to that row.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VocabularyBookContentItem(
    private val items: List<VocabularyPresentationRow>,
    private val onOpenDetail: (VocabularyPresentationRow) -> Unit,
    private val onTogglePlayback: (VocabularyPresentationRow) -> Unit,
    private val onToggleFavorite: (VocabularyPresentationRow) -> Unit,
    private val onShowActions: (VocabularyPresentationRow) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, and reading the row once means every callback below
        // reports the same row the card displays.
        val row = items[index]
        VocabularyBookCard(
            row = row,
            onOpenDetail = { onOpenDetail(row) },
            onTogglePlayback = { onTogglePlayback(row) },
            onToggleFavorite = { onToggleFavorite(row) },
            onShowActions = { onShowActions(row) },
        )
    }
}
