/*
 * Shows the clear-history settings page and asks for confirmation before anything is deleted. The
 * content and the dialog share one `pendingTarget` state holder: a non-null value opens the dialog
 * for that target. Confirming resets the holder, then runs the matching clear call in a coroutine
 * and passes its Boolean result to `presentClearHistoryResult`.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.AppScreen
import kotlinx.coroutines.launch

@Composable
fun SettingsClearHistoryScreen(
    feature: SettingsFeature,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when the screen leaves composition, so a clear that is still running
    // at that point is cancelled with it.
    val scope = rememberCoroutineScope()
    // Null means no dialog is open. `remember` keeps the selection across recompositions, and the
    // content gets this same holder.
    val pendingTarget = remember { mutableStateOf<SettingsClearHistoryTarget?>(null) }

    AppInteractivePopGestureEnabled(enabled = false, onBack = onBack) {
        Box(
            modifier = modifier.fillMaxSize(),
        ) {
            AppScreen(
                background = ComposableSingletonsSettingsClearHistoryScreen.settingsClearHistoryPageBackground,
            ) {
                SettingsClearHistoryContent(
                    onBack = onBack,
                    pendingTarget = pendingTarget,
                )
            }
            // The dialog exists only while a target is pending. Its texts come from that target's
            // `confirmation`, except for the fixed cancel label.
            pendingTarget.value?.let { target ->
                AppConfirmationDialog(
                    title = target.confirmation.title,
                    message = target.confirmation.message,
                    cancelTitle = "取消",
                    confirmTitle = target.confirmation.confirmTitle,
                    onCancel = { pendingTarget.value = null },
                    onConfirm = {
                        // Close the dialog first, then clear in the background.
                        pendingTarget.value = null
                        scope.launch {
                            // The captured `target` is used here because the holder was already
                            // set to null, so reading it would give null.
                            feature.presentClearHistoryResult(feature.clearHistory(target))
                        }
                    },
                )
            }
        }
    }
}

/**
 * The when must cover every target. Its Boolean result picks the toast above.
 */
private suspend fun com.zalvoza.translator.features.settings.SettingsFeature.clearHistory(
    target: SettingsClearHistoryTarget,
): Boolean = when (target) {
    SettingsClearHistoryTarget.Translation -> clearTranslationHistory()
    SettingsClearHistoryTarget.Correction -> clearCorrectionHistory()
    SettingsClearHistoryTarget.ScenarioPractice -> clearScenarioPracticeHistory()
    SettingsClearHistoryTarget.VocabularyBook -> clearVocabularyBook()
    // `All` calls its own combined method rather than running the four single clears one after
    // another.
    SettingsClearHistoryTarget.All -> clearAllHistoryForSettings()
}
