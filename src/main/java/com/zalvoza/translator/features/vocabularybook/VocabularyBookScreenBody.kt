/*
 * Lays out the vocabulary book screen as a header with the back action above a padded column that
 * holds the controls and the word list, 14 dp apart. Both children read presentationState.value
 * during composition, so a new presentation recomposes them. User input goes back to the view
 * model as method calls, and showing a detail also raises a flag that the caller shares.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.shared.AppPageHeader

/**
 * The caller owns isDetailPresentedState and may observe it; this body only ever writes true to
 * it.
 */
internal class VocabularyBookScreenBody(
	private val onBack: () -> Unit,
	private val viewModel: VocabularyBookViewModel,
	private val presentationState: State<VocabularyBookPresentation>,
	private val isDetailPresentedState: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(scope: BoxScope) {
		Column(
			modifier = Modifier.fillMaxSize(),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			AppPageHeader(title = "生词本", onBack = onBack)
			Column(
				modifier = Modifier
					.fillMaxSize()
					.padding(horizontal = 14.dp)
					.padding(top = 8.dp, bottom = 24.dp),
				verticalArrangement = Arrangement.spacedBy(14.dp),
				horizontalAlignment = Alignment.Start,
			) {
				VocabularyBookControls(
					presentation = presentationState.value,
					onSortModeChange = SelectFilterReference(viewModel),
					onToggleDefinitionVisibility = viewModel::toggleDefinitionVisibility,
				)
				// Opening a detail first hands the row to the view model and then sets the shared
				// flag; the other callbacks are plain method references.
				VocabularyBookContent(
					presentation = presentationState.value,
					onShowDetail = {
						viewModel.openDetail(it)
						isDetailPresentedState.value = true
					},
					onTogglePlayback = viewModel::togglePlayback,
					onToggleFavorite = viewModel::toggleFavorite,
					onShowActions = viewModel::requestActions,
				)
			}
		}
	}
}
