/*
 * Builds the Compose pieces of the correction expression screen: a history list of correction
 * cards, a control panel, and a bottom sheet for a selected word. Each composable collects its own
 * state flow from the CorrectionExpressionContentOwner and sends taps to the owner's view model or
 * to callbacks from the caller. History rows are keyed by id, and a custom equivalence check
 * decides when a changed row counts as new content for auto-scroll. The bottom sheet appears only
 * while the overlay state holds a selected word.
 */
package com.zalvoza.translator.features.expression.correction.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zalvoza.translator.features.expression.correction.components.CorrectionHistoryCard
import com.zalvoza.translator.features.expression.correction.components.CorrectionHistoryCardPresentation
import com.zalvoza.translator.features.expression.correction.viewmodels.CorrectionExpressionViewModel
import com.zalvoza.translator.features.expression.shell.ExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistorySection
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanel
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeGenerationPanel
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppColors

@Composable
internal fun CorrectionHistorySection(
    owner: CorrectionExpressionContentOwner,
    onRequestDeletion: (ExpressionHistoryDeletionRequest) -> Unit,
) {
    // The timestamp flow is collected here and passed to every card as its timestamp reference
    // date.
    val historyState by owner.historyState.valueFlow.collectAsState()
    val timestamp by owner.timestampState.valueFlow.collectAsState()
    // Wrapping these lambdas in remember keeps the same instances across recompositions, so the
    // history section receives stable key and equivalence functions.
    val rowToKey = remember {
        { row: CorrectionHistoryRowPresentation -> row.id }
    }
    val contentEquivalent = remember {
        { previous: CorrectionHistoryRowPresentation, next: CorrectionHistoryRowPresentation ->
            correctionAutoScrollContentIsEquivalent(previous, next)
        }
    }

    ExpressionHistorySection(
        items = historyState.rows,
        itemKey = rowToKey,
        isLayoutEquivalent = contentEquivalent,
    ) { row ->
        CorrectionHistoryCard(
            segmentID = row.id,
            presentation = row.cardPresentation,
            timestampReferenceDate = timestamp,
            isEnabled = row.isPlaybackEnabled,
            isPlaying = row.isPlaying,
            selection = historyState.selectedWordSelection,
            onPlayTapped = remember(row, owner) {
                {
                    // The play button toggles playback: a row that is playing stops playback, and
                    // any other row starts playback by id. The lambda is remembered per row, so it
                    // reads the current isPlaying value.
                    if (row.isPlaying) {
                        owner.viewModel.stopPlayback()
                    } else {
                        owner.viewModel.playAudio(row.id)
                    }
                }
            },
            onWordTapped = remember(owner.viewModel) {
                owner.viewModel::selectWord
            },
            onLongPress = remember(row, owner, onRequestDeletion) {
                {
                    // A long press on a row whose canDelete is false does nothing; otherwise the
                    // owner builds the deletion request and the caller handles it.
                    if (row.canDelete) {
                        onRequestDeletion(owner.makeDeleteRequest(row.id))
                    }
                }
            },
        )
    }
}

// Rows count as unchanged for auto-scroll when source text and ready content match.
private fun correctionAutoScrollContentIsEquivalent(
    previous: CorrectionHistoryRowPresentation,
    next: CorrectionHistoryRowPresentation,
): Boolean {
    // Rows with the same sourceText whose contents are both Ready, with equal message and
    // correctedSentence, give true. A different message, or a change in source text, gives false.
    return previous.cardPresentation.sourceText == next.cardPresentation.sourceText &&
        correctionReadyContentIsEquivalent(
            previous = previous.cardPresentation.content,
            next = next.cardPresentation.content,
        )
}

private fun correctionReadyContentIsEquivalent(
    previous: CorrectionHistoryCardPresentation.Content,
    next: CorrectionHistoryCardPresentation.Content,
): Boolean {
    // Any two non-Ready contents count as equal, whichever non-Ready cases they are. So only
    // entering or leaving Ready, or a changed message or corrected sentence while Ready, counts as
    // a change.
    return when (previous) {
        is CorrectionHistoryCardPresentation.Content.Ready -> next is CorrectionHistoryCardPresentation.Content.Ready &&
            previous.message == next.message &&
            previous.correctedSentence == next.correctedSentence
        else -> next !is CorrectionHistoryCardPresentation.Content.Ready
    }
}

/**
 * startIntent is called only when the primary action is tapped, so the intent is built at tap
 * time. By default it is StartCorrection, and the default onIntent drops it.
 */
@Composable
internal fun CorrectionControlSection(
    viewModel: CorrectionExpressionViewModel,
    owner: CorrectionExpressionContentOwner,
    startIntent: () -> ExpressionDeviceModeIntent = { ExpressionDeviceModeIntent.StartCorrection },
    onIntent: (ExpressionDeviceModeIntent) -> Unit = {},
) {
    val controlState by owner.controlState.valueFlow.collectAsState()

    ExpressionControlPanel(
        presentation = controlState,
        onPrimaryAction = remember(startIntent, onIntent) {
            { onIntent(startIntent()) }
        },
        onAccessoryAction = remember(viewModel) {
            { viewModel.handleFixedLanguageTapped() }
        },
    )
}

@Composable
internal fun CorrectionOverlayContent(
    viewModel: CorrectionExpressionViewModel,
    owner: CorrectionExpressionContentOwner,
) {
    val overlayState by owner.overlayState.valueFlow.collectAsState()
    val selection = overlayState.selectedWordSelection

    // The sheet exists only while a word is selected; dismissing it calls dismissWordPanel on the
    // view model.
    if (selection != null) {
        AppBottomSheet(
            onDismiss = remember(viewModel) { viewModel::dismissWordPanel },
            color = AppColors.surfacePrimary,
        ) {
            // The panel shows only the selected token's text. Its generate and add-vocabulary
            // actions go straight to the view model.
            ScenarioPracticeGenerationPanel(
                selectedWordText = selection.token.text,
                onGenerate = remember(viewModel) { viewModel::handleGenerateScenarioPracticeTapped },
                onAddVocabulary = remember(viewModel) { viewModel::handleAddVocabularyTapped },
            )
        }
    }
}
