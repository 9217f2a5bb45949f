/*
 * Connects a correction session coordinator to the UI by wrapping the coordinator's state and
 * error flows in a speech shell, whose session state is exposed as viewState and as flags derived
 * from it. Recording, playback and scenario-practice generation pass first through an optional
 * device-readiness presenter and then an optional network preflight presenter, and a missing
 * presenter lets the action through. A separately held word selection drives the word panel and is
 * checked against every session state the shell emits, so it is dropped once its segment
 * disappears or its result is no longer completed. Calling cancel stops the state collector, then
 * the shell, then the coordinator.
 */
package com.zalvoza.translator.features.expression.correction.viewmodels

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegmentPhase
import com.zalvoza.translator.features.expression.correction.session.CorrectionSessionCoordinating
import com.zalvoza.translator.features.expression.correction.session.CorrectionSessionState
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionHistoryTextRole
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeRequest
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeSource
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection
import com.zalvoza.translator.features.expression.shell.speech.ExpressionSpeechShell
import com.zalvoza.translator.features.expression.shell.speech.ExpressionSpeechShellAdapter
import com.zalvoza.translator.features.vocabularybook.VocabularyWordAdding
import com.zalvoza.translator.features.vocabularybook.toastModel
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CorrectionExpressionViewModel(
    private val sessionCoordinator: CorrectionSessionCoordinating,
    private val toastSink: AppToastSink,
    private val scenarioPracticeRequestHandler: ((ExpressionScenarioPracticeRequest) -> Unit)? = null,
    private val vocabularyWordAdder: VocabularyWordAdding? = null,
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val networkPreflightPresenter: NetworkPreflightPresenter? = null,
    private val scope: CoroutineScope
) {
    /**
     * The shell gets callbacks back into this class, so its primary action starts recording
     * through the readiness gate instead of calling the coordinator directly; initialState is read
     * from the coordinator at construction, so the shell begins from the current state.
     */
    private val expressionSpeechShell = ExpressionSpeechShell(
        ExpressionSpeechShellAdapter(
            initialState = sessionCoordinator.state.value,
            stateFlow = sessionCoordinator.state,
            errorMessageFlow = sessionCoordinator.errorMessageFlow,
            toastSink = toastSink,
            recognitionState = { it.recognitionState },
            startRecognition = { startRecognitionThroughReadinessGate() },
            stopRecognition = { stopRecognition() },
            dismissInactivityNotice = { sessionCoordinator.dismissInactivityNotice() }
        ),
        scope = scope
    )

    val viewState: StateFlow<CorrectionSessionState> = expressionSpeechShell.sessionState
    private val mutableSelectedWordSelection = MutableStateFlow<ExpressionWordSelection?>(null)
    val selectedWordSelection: StateFlow<ExpressionWordSelection?> = mutableSelectedWordSelection.asStateFlow()

    /**
     * UNDISPATCHED runs the collector at once during construction, up to its first suspension, so
     * the first state is reconciled before the constructor returns; this relies on
     * expressionSpeechShell and mutableSelectedWordSelection being declared above, since Kotlin
     * initializes properties in declaration order.
     */
    private val stateJob: Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        expressionSpeechShell.sessionState.collect { applySessionState(it) }
    }

    /**
     * True exactly when a selection is held, the same as a non-null check.
     */
    val isWordPanelPresented: Boolean
        get() = selectedWordSelection.value?.let { true } ?: false

    val fixedLanguageTitle: String
        get() = "英文"

    val errorMessage: String?
        get() = viewState.value.statusMessage

    val inactivityBannerMessage: String?
        get() = viewState.value.inactivityNoticeMessage

    /**
     * These flags read the shell's semantic state at the moment of the call and are not observed,
     * so the UI must re-read them after state changes.
     */
    val isRunning: Boolean
        get() = expressionSpeechShell.semanticState.value.isRunning

    val isControlDisabled: Boolean
        get() = expressionSpeechShell.semanticState.value.isControlDisabled

    val isPlaybackAvailable: Boolean
        get() = expressionSpeechShell.semanticState.value.isPlaybackAvailable

    suspend fun performPrimaryAction(): Boolean =
        expressionSpeechShell.performPrimaryAction()

    /**
     * Calls the coordinator with no device or network checks; the gated path below ends here only
     * after its checks pass.
     */
    suspend fun startRecognition() {
        sessionCoordinator.startRecognition()
    }

    // Checks device readiness first, then network availability, before recording starts.
    suspend fun startRecognitionThroughReadinessGate(): Boolean {
        val presenter = readinessPresenter
        if (presenter != null && !presenter.canProceed(JieliDeviceReadinessTrigger.RecordAction)) {
            return false
        }
        // The result is true only when recording was actually started; false means a presenter
        // refused and nothing was started.
        return startRecognitionThroughNetworkPreflight()
    }

    /**
     * A missing network presenter counts as permission: with it null, recording starts and true is
     * returned.
     */
    private suspend fun startRecognitionThroughNetworkPreflight(): Boolean {
        val presenter = networkPreflightPresenter
        if (presenter == null) {
            startRecognition()
            return true
        }
        if (!presenter.canProceed(NetworkRequiredFeatureName)) {
            return false
        }
        startRecognition()
        return true
    }

    fun stopRecognition() {
        sessionCoordinator.stopRecognition()
    }

    fun dismissInactivityBanner() {
        expressionSpeechShell.dismissInactivityBanner()
    }

    /**
     * With a readiness presenter, playback is handed to performWhenReady and this returns at once,
     * so whether and when the audio plays is up to the presenter; without one, it plays
     * immediately.
     */
    fun playAudio(forItemID: String) {
        val presenter = readinessPresenter
        if (presenter != null) {
            presenter.performWhenReady(JieliDeviceReadinessTrigger.PlaybackAction) {
                sessionCoordinator.playAudio(forItemID)
            }
            return
        }
        sessionCoordinator.playAudio(forItemID)
    }

    fun stopPlayback() {
        sessionCoordinator.stopPlayback()
    }

    fun canDeleteSegment(segment: CorrectionSegment): Boolean =
        segment.canDelete

    fun selectWord(selection: ExpressionWordSelection) {
        mutableSelectedWordSelection.value = selection
    }

    fun dismissWordPanel() {
        mutableSelectedWordSelection.value = null
    }

    /**
     * The selection is cleared before the request is built, so the panel closes even when the
     * segment is gone and no request results; the checks run in a launched coroutine after the tap
     * returns, and a null handler means the checks still run but nothing follows.
     */
    fun handleGenerateScenarioPracticeTapped() {
        val selection = selectedWordSelection.value ?: return
        mutableSelectedWordSelection.value = null
        val request = makeScenarioPracticeRequest(selection) ?: return
        scope.launch {
            if (!canProceedScenarioPracticeGeneration()) return@launch
            scenarioPracticeRequestHandler?.invoke(request)
        }
    }

    /**
     * The word text is captured from the selection before it is cleared; a null adder skips the
     * work, and a null outcome or toast model shows no toast.
     */
    fun handleAddVocabularyTapped() {
        val selection = selectedWordSelection.value ?: return
        mutableSelectedWordSelection.value = null
        scope.launch {
            val adder = vocabularyWordAdder ?: return@launch
            val outcome = adder.addVocabularyWord(selection.token.text)
            outcome?.toastModel()?.let { toastSink.show(it) }
        }
    }

    /**
     * The device check runs before the network check, and the first refusal returns, so the
     * network presenter is not asked when the device is not ready.
     */
    private suspend fun canProceedScenarioPracticeGeneration(): Boolean {
        val presenter = readinessPresenter
        if (presenter != null && !presenter.canProceed(JieliDeviceReadinessTrigger.ScenarioPracticeEntry)) {
            return false
        }
        val networkPresenter = networkPreflightPresenter
        if (networkPresenter != null && !networkPresenter.canProceed(ScenarioPracticeNetworkRequiredFeatureName)) {
            return false
        }
        return true
    }

    /**
     * The shell wraps the coordinator's deletion, so deletes go through the same shell handling as
     * other speech actions.
     */
    suspend fun deleteSegment(id: String) {
        expressionSpeechShell.performDeleteAction {
            sessionCoordinator.deleteSegment(id)
        }
    }

    suspend fun deleteAllHistory(): Boolean =
        expressionSpeechShell.performDeleteAction {
            sessionCoordinator.deleteAllHistory()
        }

    /**
     * Goes straight to the coordinator and skips the shell's delete wrapper that deleteAllHistory
     * uses.
     */
    suspend fun clearAllHistoryForSettings(): Boolean =
        sessionCoordinator.deleteAllHistory()

    fun handleFixedLanguageTapped() {
        toastSink.show(
            AppToastModel(
                "更多语言，敬请期待",
                AppToastStyle.Info,
                AppToastAccessory.None,
                AppToastDurations.Standard
            )
        )
    }

    /**
     * Stopping the collector first means no further reconciliation runs while the shell and
     * coordinator shut down.
     */
    fun cancel() {
        stateJob.cancel()
        expressionSpeechShell.cancel()
        sessionCoordinator.cancel()
    }

    private fun applySessionState(state: CorrectionSessionState) {
        reconcileSelectedWordSelection(state)
    }

    /**
     * Two rules drop the selection: its segment is missing from the new state, or it points at
     * result text while the segment is not Completed; for example, a Result selection on segment
     * "a" is cleared when "a" moves to any other phase, while a selection with any other role
     * stays.
     */
    private fun reconcileSelectedWordSelection(state: CorrectionSessionState) {
        val selection = selectedWordSelection.value ?: return
        val segment = state.segments.firstOrNull { it.id == selection.segmentID }
        if (segment == null) {
            mutableSelectedWordSelection.value = null
            return
        }

        if (
            selection.textRole == ExpressionHistoryTextRole.Result &&
            segment.phase !is CorrectionSegmentPhase.Completed
        ) {
            mutableSelectedWordSelection.value = null
        }
    }

    private fun makeScenarioPracticeRequest(
        selection: ExpressionWordSelection
    ): ExpressionScenarioPracticeRequest? {
        // Looks the segment up in the current view state; if it is gone, null is returned and the
        // caller sends nothing.
        val segment = viewState.value.segments.firstOrNull { it.id == selection.segmentID } ?: return null
        return ExpressionScenarioPracticeRequest(
            selectedWord = selection.token.text,
            sourceText = segment.sourceText,
            referenceText = segment.correctedTextForDisplay,
            source = ExpressionScenarioPracticeSource.Correction
        )
    }

    /**
     * Feature names passed to the network presenter, one for recording and one for
     * scenario-practice generation.
     */
    private companion object {
        const val NetworkRequiredFeatureName = "语法纠错"
        const val ScenarioPracticeNetworkRequiredFeatureName = "生成情景练习"
    }
}
