/*
 * Hosts the whole vocabulary book page. It collects the view model's flows as Compose state, calls
 * load once per view model and ties exit handling to the screen's lifetime. The detail page needs
 * both a local flag and a non-null detail presentation, and a back gesture first closes the detail
 * and only then dismisses the page. Overlays are drawn after the page inside one Box, so the
 * action sheet, the deletion prompt and the generation notice sit on top of whichever page is
 * showing.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled

/**
 * The vocabulary book page: list, detail on top of it, the action sheet, the deletion prompt and
 * the scenario-practice notice. Leaving the page runs the view model's exit handling.
 */
@Composable
fun VocabularyBookScreen(
    viewModel: VocabularyBookViewModel,
    onDismiss: () -> Unit,
    onSettings: () -> Unit,
) {
    // These two stay as State objects rather than delegated values, because they are handed to the
    // page builders, which read them themselves.
    val presentationState = viewModel.presentation.collectAsState()
    val detailPresentationState = viewModel.detailPresentation.collectAsState()
    val pendingActionRow by viewModel.pendingActionRow.collectAsState()
    val pendingDeletionRow by viewModel.pendingDeletionRow.collectAsState()
    val isGenerationDialogPresented by viewModel.isScenarioPracticeGenerationDialogPresented.collectAsState()
    // Local, remember-only flag that the child builders receive and can set; it survives
    // recomposition but not recreation of the screen.
    val isDetailPresentedState = remember { mutableStateOf(false) }

    // Keyed on the view model, so load runs on first composition and again only if a different
    // view model is passed in.
    LaunchedEffect(viewModel) {
        viewModel.load()
    }
    // DisposableEffect disposes the object returned here when the screen leaves composition or the
    // view model changes.
    DisposableEffect(viewModel) {
        VocabularyBookExitEffect(viewModel)
    }

    // Both halves must hold: if the flag is set while the view model has no detail yet (null), the
    // list stays on screen.
    val isDetailShown = isDetailPresentedState.value && detailPresentationState.value != null
    AppInteractivePopGestureEnabled(
        onBack = {
            if (isDetailShown) {
                // Both are reset: clearing only the flag leaves the view model's detail open, and
                // calling only closeDetail leaves the flag true, so the detail would show again as
                // soon as detailPresentation is non-null.
                isDetailPresentedState.value = false
                viewModel.closeDetail()
            } else {
                onDismiss()
            }
        },
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The background comes first, so everything after it is drawn on top.
            vocabularyBookPageBackground(Modifier.fillMaxSize())
            if (isDetailShown) {
                // The detail replaces the list rather than stacking on it; the builder is invoked
                // with this BoxScope.
                VocabularyDetailScreenContent(viewModel, detailPresentationState, isDetailPresentedState)(this)
            } else {
                VocabularyBookScreenBody(onDismiss, viewModel, presentationState, isDetailPresentedState)(this)
            }
            // The sheet is present exactly while the view model holds a pending action row;
            // dismissing it goes through CancelActionsRef.
            if (pendingActionRow != null) {
                AppBottomSheet(onDismiss = CancelActionsRef(viewModel)) {
                    VocabularyActionSheetBody(viewModel)(this)
                }
            }
            // The prompt appears while a deletion is pending and names that row's word in its
            // message.
            pendingDeletionRow?.let { row ->
                AppConfirmationDialog(
                    title = "删除单词",
                    message = "确定要将“${row.record.word}”从生词本中删除吗？",
                    cancelTitle = "取消",
                    confirmTitle = "删除",
                    onCancel = CancelDeletionAction(viewModel),
                    onConfirm = ConfirmDeletionAction(viewModel),
                )
            }
            // Cancel and confirm are wired to the same dismiss action, so the notice has one
            // outcome however it is closed.
            if (isGenerationDialogPresented) {
                AppConfirmationDialog(
                    title = "正在生成情景练习",
                    message = "生成完成后可在情景练习中查看",
                    cancelTitle = null,
                    confirmTitle = "知道了",
                    onCancel = DismissScenarioPracticeGenerationDialogAction(viewModel),
                    onConfirm = DismissScenarioPracticeGenerationDialogAction(viewModel),
                )
            }
        }
    }
}
