/*
 * Shows the detail screen for the current vocabulary presentation and sends its actions to the
 * view model. Going back clears the shared presented flag before asking the view model to close
 * the detail.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class VocabularyDetailScreenContent(
    private val viewModel: VocabularyBookViewModel,
    private val detailPresentation: State<VocabularyDetailPresentation?>,
    private val isDetailPresented: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // A null presentation throws here, so this content must only be composed while a
        // presentation is set.
        val presentation = detailPresentation.value!!
        // The playback and favorite handlers read the state again when clicked, so they act on
        // whichever row is shown then.
        VocabularyDetailScreen(
            presentation = presentation,
            onBack = {
                isDetailPresented.value = false
                viewModel.closeDetail()
            },
            onToggleDefinitionVisibility = viewModel::toggleDetailDefinitionVisibility,
            onTogglePlayback = { viewModel.togglePlayback(detailPresentation.value!!.row) },
            onToggleFavorite = { viewModel.toggleFavorite(detailPresentation.value!!.row) },
            onDelete = viewModel::requestDetailDeletion,
            onPrevious = viewModel::goToPreviousDetail,
            onNext = viewModel::goToNextDetail,
        )
    }
}
