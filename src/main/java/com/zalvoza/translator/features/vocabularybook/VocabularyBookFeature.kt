/*
 * Hosts the vocabulary book: makeRootView renders VocabularyBookScreen with the injected view
 * model, and dispose tells the view model to exit before closing playback. clearAllForSettings
 * wipes the stored entries, then reloads the view model.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.runtime.Composable
import kotlin.coroutines.cancellation.CancellationException

class VocabularyBookFeature(
    private val viewModel: VocabularyBookViewModel,
    private val playbackService: VocabularyPlaybackService,
    private val deletionService: VocabularyDeletionService,
) {
    @Composable
    fun makeRootView(
        onDismiss: () -> Unit = {},
        onSettings: () -> Unit = {},
    ) {
        VocabularyBookScreen(
            viewModel = viewModel,
            onDismiss = onDismiss,
            onSettings = onSettings,
        )
    }

    fun dispose() {
        viewModel.handleExit()
        playbackService.close()
    }

    suspend fun clearAllForSettings(): Boolean {
        return try {
            deletionService.clearAll()
            viewModel.load()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
    }
}
