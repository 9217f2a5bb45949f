/*
 * Composable slot that draws VocabularyActionSheetContent and binds its scenario-practice and
 * deletion callbacks to view model method references, for callers that invoke it with a BoxScope.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class VocabularyActionSheetBody(private val viewModel: VocabularyBookViewModel) {
	@Composable
	operator fun invoke(scope: BoxScope) {
		VocabularyActionSheetContent(
			onGenerateScenarioPractice = viewModel::generateScenarioPracticeFromActions,
			onRequestDeletion = viewModel::requestDeletionFromActions,
		)
	}
}
