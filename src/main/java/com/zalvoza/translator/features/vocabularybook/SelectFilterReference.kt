/*
 * Exposes the view model's filter selection as a plain function that passes each chosen filter
 * through unchanged.
 */
package com.zalvoza.translator.features.vocabularybook

internal class SelectFilterReference(
    private val viewModel: VocabularyBookViewModel,
) : (VocabularyFilter) -> Unit {
    override fun invoke(filter: VocabularyFilter) {
        viewModel.selectFilter(filter)
    }
}
