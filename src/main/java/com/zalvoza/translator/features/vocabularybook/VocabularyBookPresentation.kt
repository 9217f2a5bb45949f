/*
 * Immutable UI state for the vocabulary book: the rows shown, the active filter and counts, plus
 * derived display flags.
 */
package com.zalvoza.translator.features.vocabularybook

data class VocabularyBookPresentation(
    val rows: List<VocabularyPresentationRow> = emptyList(),
    val selectedFilter: VocabularyFilter = VocabularyFilter.ALL,
    val allCount: Int = 0,
    val favoriteCount: Int = 0,
    val isDefinitionHidden: Boolean = false,
) {
    /**
     * The empty-state text depends only on the selected filter, not on the counts.
     */
    val emptyStateMessage: String
        get() = when (selectedFilter) {
            VocabularyFilter.ALL -> "Oops..单词本暂时是空的"
            VocabularyFilter.FAVORITES -> "Oops...单词收藏暂时是空的"
        }

    val shouldShowDefinitionVisibilityToggle: Boolean
        get() = rows.isNotEmpty()
}
