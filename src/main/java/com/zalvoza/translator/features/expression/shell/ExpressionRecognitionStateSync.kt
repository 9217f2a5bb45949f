/*
 * Forwards recognition session states from the translation and correction flows to a shared
 * lifecycle coordinator. Each state is tagged with its mode, the mode's lifecycle ID is looked up
 * at that moment, and the state is passed on under that ID. States arriving while the mode has no
 * ID are dropped, not queued.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleCoordinator
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID
import com.zalvoza.translator.services.recognition.RecognitionSessionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class ExpressionRecognitionStateSync(
    private val coordinator: AppRecognitionLifecycleCoordinator,
    private val lifecycleIDProvider: (ExpressionMode) -> AppRecognitionLifecycleID?,
    private val translationStates: Flow<RecognitionSessionState>,
    private val correctionStates: Flow<RecognitionSessionState>,
) {
    /**
     * Suspends until both flows complete or the calling coroutine is cancelled. merge collects
     * both flows at once, so states interleave in arrival order.
     */
    suspend fun run() {
        merge(
            translationStates.map { ExpressionMode.Translation to it },
            correctionStates.map { ExpressionMode.Correction to it },
        ).collect { (mode, state) ->
            // Modes without an active lifecycle ID are skipped.
            val id = lifecycleIDProvider(mode) ?: return@collect
            // The provider runs again for each state, so the state is forwarded under whatever ID
            // the mode has at that moment.
            coordinator.update(id, state)
        }
    }
}
