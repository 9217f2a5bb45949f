/*
 * Snapshot of the open detail: its row, its position among the visible rows, navigation flags and
 * definition visibility.
 */
package com.zalvoza.translator.features.vocabularybook

data class VocabularyDetailPresentation(
    val row: VocabularyPresentationRow,
    val currentIndex: Int,
    val totalCount: Int,
    val isDefinitionVisible: Boolean,
    val canGoPrevious: Boolean,
    val canGoNext: Boolean,
    val definitionLines: List<VocabularyDetailDefinitionLine>,
)
