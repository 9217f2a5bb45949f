/*
 * Renders the translation screen's history list, control panel and overlay sheets from state flows
 * held by a TranslationExpressionContentOwner. Each composable collects one owner flow with
 * collectAsState, so it recomposes whenever that flow emits. User actions go to view model
 * methods, except that history deletion and the primary start action leave through caller-supplied
 * callbacks. The history list also gets an equivalence check that decides which row changes count
 * as layout changes.
 */
package com.zalvoza.translator.features.expression.translation.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zalvoza.translator.features.expression.shell.ExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistorySection
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanel
import com.zalvoza.translator.features.expression.translation.components.TranslationHistoryCard
import com.zalvoza.translator.features.expression.translation.components.TranslationHistoryCardPresentation
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageSelectionPanel
import com.zalvoza.translator.features.expression.translation.viewmodels.TranslationExpressionViewModel
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeGenerationPanel
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.text.TokenizedTextPresentation

@Composable
fun TranslationHistorySection(
    owner: TranslationExpressionContentOwner,
    onRequestDeletion: (ExpressionHistoryDeletionRequest) -> Unit,
) {
    // Every card reads this single reference timestamp, so all relative times in the list are
    // measured against the same instant.
    val historyState by owner.historyState.valueFlow.collectAsState()
    val referenceTimestamp by owner.timestampState.valueFlow.collectAsState()
    val viewModel = owner.viewModel

    // Rows are equivalent when source text, ready translated text and the three language tag
    // fields match. Playback state, deletability and word selection are not compared, so toggling
    // isPlaying never counts as a layout change.
    ExpressionHistorySection(
        items = historyState.rows,
        itemKey = { it.id },
        isLayoutEquivalent = { lhs, rhs ->
            translationAutoScrollContentIsEquivalent(lhs, rhs) &&
                lhs.languageTagPresentation.leadingText == rhs.languageTagPresentation.leadingText &&
                lhs.languageTagPresentation.iconAssetName == rhs.languageTagPresentation.iconAssetName &&
                lhs.languageTagPresentation.trailingText == rhs.languageTagPresentation.trailingText
        },
    ) { row ->
        TranslationHistoryCard(
            segmentID = row.id,
            presentation = row.cardPresentation,
            timestampReferenceDate = referenceTimestamp,
            languageTagPresentation = row.languageTagPresentation,
            isEnabled = row.isPlaybackEnabled,
            isPlaying = row.isPlaying,
            selection = historyState.selectedWordSelection,
            onPlayTapped = {
                if (row.isPlaying) {
                    // The play button toggles: on the row that is playing it stops playback
                    // instead of restarting audio.
                    viewModel.stopPlayback()
                } else {
                    viewModel.playAudio(row.id)
                }
            },
            onWordTapped = viewModel::selectWord,
            onLongPress = {
                if (row.canDelete) {
                    // Long-press on a row with canDelete false is ignored. Otherwise the owner
                    // builds the request and the caller decides what to do with it, such as
                    // showing a confirmation.
                    onRequestDeletion(owner.makeDeleteRequest(row.id))
                }
            },
        )
    }
}

/**
 * Content that is not Ready maps to null here. Two rows with the same source text that are both
 * still pending therefore compare equal, while a pending row and its later Ready form differ once
 * the translated text is non-null.
 */
private fun translationAutoScrollContentIsEquivalent(
    lhs: TranslationHistoryRowPresentation,
    rhs: TranslationHistoryRowPresentation,
): Boolean =
    lhs.cardPresentation.sourceText == rhs.cardPresentation.sourceText &&
        lhs.cardPresentation.content.translatedTextPresentation() == rhs.cardPresentation.content.translatedTextPresentation()

/**
 * The safe cast yields null for every non-Ready content case rather than throwing.
 */
private fun TranslationHistoryCardPresentation.Content.translatedTextPresentation(): TokenizedTextPresentation? =
    (this as? TranslationHistoryCardPresentation.Content.Ready)?.translatedText

@Composable
fun TranslationControlSection(
    viewModel: TranslationExpressionViewModel,
    owner: TranslationExpressionContentOwner,
    startIntent: () -> ExpressionDeviceModeIntent = { ExpressionDeviceModeIntent.StartTranslation },
    onStartIntent: (ExpressionDeviceModeIntent) -> Unit = {},
) {
    // startIntent is called at tap time, not at composition, so it can return a different intent
    // on each tap. With the default onStartIntent, the primary button does nothing.
    val controlPresentation by owner.controlState.valueFlow.collectAsState()
    ExpressionControlPanel(
        presentation = controlPresentation,
        onPrimaryAction = { onStartIntent(startIntent()) },
        onAccessoryAction = { viewModel.handleLanguageEntryTapped() },
    )
}

@Composable
fun TranslationOverlayContent(
    viewModel: TranslationExpressionViewModel,
    owner: TranslationExpressionContentOwner,
) {
    val overlayState by owner.overlayState.valueFlow.collectAsState()
    // The word sheet exists only while the overlay state holds a selection, and it shows that
    // selection's token text.
    overlayState.selectedWordSelection?.let { selection ->
        AppBottomSheet(
            onDismiss = viewModel::dismissWordPanel,
            color = AppColors.surfacePrimary,
        ) {
            ScenarioPracticeGenerationPanel(
                selectedWordText = selection.token.text,
                onGenerate = viewModel::handleGenerateScenarioPracticeTapped,
                onAddVocabulary = viewModel::handleAddVocabularyTapped,
            )
        }
    }

    // Each overlay checks its own flag, so this code does not stop the word sheet, language sheet
    // and dialog from showing at once.
    if (overlayState.isLanguageSelectionPanelPresented) {
        // Dismissing the sheet and the panel's close action both call
        // dismissLanguageSelectionPanel, so they behave the same.
        AppBottomSheet(onDismiss = viewModel::dismissLanguageSelectionPanel) {
            TranslationLanguageSelectionPanel(
                draftConfiguration = overlayState.draftLanguageConfiguration,
                onClose = viewModel::dismissLanguageSelectionPanel,
                onSelectBilingualPair = viewModel::selectBilingualPair,
                onUpdateSingleDirectionTarget = viewModel::updateSingleDirectionDraftTarget,
                onSave = viewModel::saveLanguageConfiguration,
            )
        }
    }

    // The dialog only forwards the choice. Cancel and confirm each go to their own view model
    // method, which decides whether the pending language change goes ahead.
    if (overlayState.isLanguageExitConfirmationPresented) {
        AppConfirmationDialog(
            title = "退出实时翻译",
            message = "切换语言需要先退出当前实时翻译，确认退出吗？",
            cancelTitle = "取消",
            confirmTitle = "确认",
            onCancel = viewModel::cancelLanguageChangeAfterExitPrompt,
            onConfirm = viewModel::confirmLanguageChangeAfterExitPrompt,
        )
    }
}
