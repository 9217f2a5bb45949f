package com.zalvoza.translator.features.scenariopractice.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.scenariopractice.components.detail.ScenarioPracticeFinishDialogOverlay
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailPresentation
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailViewModel

/**
 * The detail page: background, header, exercise card and action bar, with the finish dialog on
 * top once the last exercise is done.
 */
@Composable
internal fun ScenarioPracticeDetailBody(
    modifier: Modifier,
    viewModel: ScenarioPracticeDetailViewModel,
    onBack: () -> Unit,
    presentation: ScenarioPracticeDetailPresentation,
) {
    val presentationState = rememberUpdatedState(presentation)
    val finishDialogDismissAction = remember(viewModel) { FinishDialogDismissAction(viewModel) }
    Box(modifier = modifier.fillMaxSize()) {
        scenarioPracticeDetailPageBackground(Modifier.matchParentSize())
        ScenarioPracticeDetailContent(
            onBack = onBack,
            viewModel = viewModel,
            presentationState = presentationState,
        )
        if (presentation.isShowingFinishDialog) {
            ScenarioPracticeFinishDialogOverlay(onClose = finishDialogDismissAction)
        }
    }
}
