/*
 * Runs the translation screen. It wraps the session coordinator in a shared speech shell, exposes
 * the shell's session state as viewState, and keeps its own flows for the effective and draft
 * language configuration, the language panel, the exit prompt and the selected word. Every session
 * state the shell emits goes through applySessionState, which drops word selections that no longer
 * fit and opens a deferred language panel once recognition has stopped. Starting recognition
 * passes a device readiness check and then a network preflight, and each check is skipped when its
 * presenter is null. Language edits stay in the draft until saveLanguageConfiguration makes them
 * effective and persists them in the background, and cancel tears down the collector, the shell
 * and the coordinator.
 */
package com.zalvoza.translator.features.expression.translation.viewmodels

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionHistoryTextRole
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeRequest
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeSource
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection
import com.zalvoza.translator.features.expression.shell.speech.ExpressionSpeechShell
import com.zalvoza.translator.features.expression.shell.speech.ExpressionSpeechShellAdapter
import com.zalvoza.translator.features.expression.translation.language.TranslationBilingualPair
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageConfiguration
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageSelectionState
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageSettingsStore
import com.zalvoza.translator.features.expression.translation.language.TranslationSupportedLanguage
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentPhase
import com.zalvoza.translator.features.expression.translation.session.TranslationSessionCoordinating
import com.zalvoza.translator.features.expression.translation.session.TranslationSessionState
import com.zalvoza.translator.features.vocabularybook.VocabularyWordAdding
import com.zalvoza.translator.features.vocabularybook.toastModel
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.AppToastSink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each nullable collaborator defaults to null. With no store, nothing is persisted. With no
 * presenter, that gate is skipped. With no vocabulary adder, the add action only closes the word
 * panel. With no practice handler, the request still passes the gates but is not delivered
 * anywhere.
 */
class TranslationExpressionViewModel(
    private val sessionCoordinator: TranslationSessionCoordinating,
    private val languageSettingsStore: TranslationLanguageSettingsStore? = null,
    initialLanguageSelectionState: TranslationLanguageSelectionState =
        TranslationLanguageSelectionState.default,
    private val toastSink: AppToastSink,
    private val scenarioPracticeRequestHandler: ((ExpressionScenarioPracticeRequest) -> Unit)? = null,
    private val vocabularyWordAdder: VocabularyWordAdding? = null,
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val networkPreflightPresenter: NetworkPreflightPresenter? = null,
    private val scope: CoroutineScope
) {
    /**
     * The adapter's start lambda is this class's gated start, so a start triggered through the
     * shell passes the readiness and network checks. The stop lambda is the plain coordinator
     * stop. Seeding initialState from the coordinator's current value gives the shell a state
     * before the first emission.
     */
    private val expressionSpeechShell = ExpressionSpeechShell<TranslationSessionState>(
        adapter = ExpressionSpeechShellAdapter(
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

    /**
     * Read from the shell rather than the coordinator directly, so every getter below sees the
     * same state the shell works from.
     */
    val viewState: StateFlow<TranslationSessionState> = expressionSpeechShell.sessionState

    /**
     * Both the effective and the draft flow start from the same configuration. The draft diverges
     * only through the panel's select and update calls.
     */
    private val mutableEffectiveLanguageConfiguration = MutableStateFlow(
        initialLanguageSelectionState.effectiveConfiguration
    )
    val effectiveLanguageConfiguration: StateFlow<TranslationLanguageConfiguration> =
        mutableEffectiveLanguageConfiguration.asStateFlow()

    private val mutableDraftLanguageConfiguration = MutableStateFlow(
        initialLanguageSelectionState.effectiveConfiguration
    )
    val draftLanguageConfiguration: StateFlow<TranslationLanguageConfiguration> =
        mutableDraftLanguageConfiguration.asStateFlow()

    private val mutableIsLanguageSelectionPanelPresented = MutableStateFlow(false)
    val isLanguageSelectionPanelPresented: StateFlow<Boolean> =
        mutableIsLanguageSelectionPanelPresented.asStateFlow()

    private val mutableIsLanguageExitConfirmationPresented = MutableStateFlow(false)
    val isLanguageExitConfirmationPresented: StateFlow<Boolean> =
        mutableIsLanguageExitConfirmationPresented.asStateFlow()

    private val mutableSelectedWordSelection = MutableStateFlow<ExpressionWordSelection?>(null)
    val selectedWordSelection: StateFlow<ExpressionWordSelection?> =
        mutableSelectedWordSelection.asStateFlow()

    /**
     * These are updated only when a configuration is saved, and each save changes just one of
     * them. For example, saving SingleDirection(target) leaves the earlier bilingual pair in
     * place.
     */
    private var rememberedBilingualPair = initialLanguageSelectionState.rememberedBilingualPair
    private var rememberedSingleDirectionTarget =
        initialLanguageSelectionState.rememberedSingleDirectionTarget

    // Set when a language change is confirmed while recognition runs; the panel opens once it stops.
    private var isWaitingToPresentLanguageSelectionAfterExit = false

    /**
     * Built fresh on every read from the current effective configuration and remembered values.
     * This is the value handed to the settings store.
     */
    val currentLanguageSelectionState: TranslationLanguageSelectionState
        get() = TranslationLanguageSelectionState(
            effectiveConfiguration = effectiveLanguageConfiguration.value,
            rememberedBilingualPair = rememberedBilingualPair,
            rememberedSingleDirectionTarget = rememberedSingleDirectionTarget
        )

    val errorMessage: String?
        get() = viewState.value.statusMessage

    val inactivityBannerMessage: String?
        get() = viewState.value.inactivityNoticeMessage

    val isWordPanelPresented: Boolean
        get() = selectedWordSelection.value != null

    val isRunning: Boolean
        get() = expressionSpeechShell.semanticState.value.isRunning

    val isControlDisabled: Boolean
        get() = expressionSpeechShell.semanticState.value.isControlDisabled

    val isPlaybackAvailable: Boolean
        get() = expressionSpeechShell.semanticState.value.isPlaybackAvailable

    /**
     * Falls back to a fixed placeholder label while no language has been detected.
     */
    val detectedLanguageLabel: String
        get() = viewState.value.detectedLanguage ?: "未识别"

    /**
     * UNDISPATCHED runs the collector in the constructor up to its first suspension, and a
     * StateFlow delivers its current value at once, so the first state is applied during
     * construction. This property must stay below the fields that applySessionState reads, or that
     * first call would see them uninitialized.
     */
    private val stateJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        expressionSpeechShell.sessionState.collect { state ->
            applySessionState(state)
        }
    }

    suspend fun performPrimaryAction(): Boolean {
        return expressionSpeechShell.performPrimaryAction()
    }

    suspend fun startRecognition() {
        sessionCoordinator.startRecognition(effectiveLanguageConfiguration.value)
    }

    /**
     * Returns false when the readiness check declines. Otherwise it returns the result of the
     * network step.
     */
    suspend fun startRecognitionThroughReadinessGate(): Boolean {
        val readinessPresenter = readinessPresenter
        if (
            readinessPresenter != null &&
            !readinessPresenter.canProceed(JieliDeviceReadinessTrigger.RecordAction)
        ) {
            return false
        }
        return startRecognitionThroughNetworkPreflight()
    }

    /**
     * True means recognition was started after the coordinator call returned. False means the
     * network preflight declined and nothing was started.
     */
    private suspend fun startRecognitionThroughNetworkPreflight(): Boolean {
        val networkPreflightPresenter = networkPreflightPresenter ?: run {
            startRecognition()
            return true
        }
        if (!networkPreflightPresenter.canProceed(NetworkRequiredFeatureName)) {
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
     * A Blocked segment never plays. An ID with no matching segment is not treated as blocked, so
     * it still reaches the coordinator.
     */
    fun playAudio(forItemID: String) {
        if (isBlockedSegment(forItemID)) {
            return
        }
        // performWhenReady may run playback later, so the Blocked check is repeated when it runs.
        if (readinessPresenter != null) {
            readinessPresenter.performWhenReady(JieliDeviceReadinessTrigger.PlaybackAction) {
                if (!isBlockedSegment(forItemID)) {
                    sessionCoordinator.playAudio(forItemID)
                }
            }
            return
        }
        sessionCoordinator.playAudio(forItemID)
    }

    fun stopPlayback() {
        sessionCoordinator.stopPlayback()
    }

    /**
     * Decided entirely by the segment's own flag, with no check on the session state.
     */
    fun canDeleteSegment(segment: TranslationSegment): Boolean {
        return segment.canDelete
    }

    /**
     * An ID that matches no segment passes this check. The selection is then cleared by
     * reconcileSelectedWordSelection on the next session state.
     */
    fun selectWord(selection: ExpressionWordSelection) {
        if (isBlockedSegment(selection.segmentID)) {
            return
        }
        mutableSelectedWordSelection.value = selection
    }

    fun dismissWordPanel() {
        mutableSelectedWordSelection.value = null
    }

    /**
     * The panel closes before the request is built, so it also closes when the segment is missing
     * or Blocked and no request is made. The gates are suspend calls, so they run in a coroutine,
     * and the request is only handed over if both pass.
     */
    fun handleGenerateScenarioPracticeTapped() {
        val selection = selectedWordSelection.value ?: return
        mutableSelectedWordSelection.value = null
        val request = makeScenarioPracticeRequest(selection) ?: return
        scope.launch {
            if (!canProceedScenarioPracticeGeneration()) {
                return@launch
            }
            scenarioPracticeRequestHandler?.invoke(request)
        }
    }

    /**
     * Only the token's text is added. A null outcome, or one with no toast model, shows nothing.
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
     * Deletion runs inside the shell's delete action rather than calling the coordinator directly.
     */
    suspend fun deleteSegment(id: String) {
        expressionSpeechShell.performDeleteAction {
            sessionCoordinator.deleteSegment(id)
        }
    }

    suspend fun deleteAllHistory(): Boolean {
        return expressionSpeechShell.performDeleteAction {
            sessionCoordinator.deleteAllHistory()
        }
    }

    /**
     * Unlike deleteAllHistory, this calls the coordinator directly and skips the shell's delete
     * action wrapper.
     */
    suspend fun clearAllHistoryForSettings(): Boolean =
        sessionCoordinator.deleteAllHistory()

    /**
     * Taps are ignored while recognition is Starting or Cleaning. Running asks for confirmation
     * first, and Idle or Failed open the panel at once.
     */
    fun handleLanguageEntryTapped() {
        if (!canTapLanguageEntry()) {
            return
        }
        if (requiresLanguageExitConfirmation()) {
            mutableIsLanguageExitConfirmationPresented.value = true
            return
        }
        presentLanguageSelectionPanel()
    }

    /**
     * The guard stops a stale confirm from acting once the prompt has already been cancelled or
     * handled.
     */
    fun confirmLanguageChangeAfterExitPrompt() {
        if (!isLanguageExitConfirmationPresented.value) {
            return
        }
        mutableIsLanguageExitConfirmationPresented.value = false
        // Recognition may have ended and finished cleanup between showing the prompt and
        // confirming it. In that case the panel opens directly, with nothing to wait for.
        if (viewState.value.recognitionState.isLanguageSelectionAvailable) {
            presentLanguageSelectionPanel()
            return
        }
        // The flag is set before stopping so that the state produced by the stop finds it set in
        // applySessionState.
        isWaitingToPresentLanguageSelectionAfterExit = true
        // When recognition is already Cleaning, no second stop is issued, and the flag just waits
        // for the state that follows.
        if (viewState.value.recognitionState !is RecognitionSessionState.Cleaning) {
            stopRecognition()
        }
    }

    /**
     * Clears the pending flag as well, so no deferred panel opens after the user backs out.
     */
    fun cancelLanguageChangeAfterExitPrompt() {
        mutableIsLanguageExitConfirmationPresented.value = false
        isWaitingToPresentLanguageSelectionAfterExit = false
    }

    /**
     * Closing without saving throws away draft edits by resetting the draft to the effective
     * configuration.
     */
    fun dismissLanguageSelectionPanel() {
        mutableIsLanguageSelectionPanelPresented.value = false
        mutableDraftLanguageConfiguration.value = effectiveLanguageConfiguration.value
    }

    /**
     * Changes only the draft. Nothing takes effect or is remembered until
     * saveLanguageConfiguration.
     */
    fun selectBilingualPair(pair: TranslationBilingualPair) {
        mutableDraftLanguageConfiguration.value =
            TranslationLanguageConfiguration.Bilingual(pair)
    }

    fun updateSingleDirectionDraftTarget(target: TranslationSupportedLanguage) {
        mutableDraftLanguageConfiguration.value =
            TranslationLanguageConfiguration.SingleDirection(target)
    }

    /**
     * The effective configuration, the remembered values and the panel flag change synchronously,
     * and only the store write is launched. The coroutine reads currentLanguageSelectionState when
     * it runs, after the remembered values were synced. With no store, nothing is written.
     */
    fun saveLanguageConfiguration() {
        val configuration = draftLanguageConfiguration.value
        mutableEffectiveLanguageConfiguration.value = configuration
        syncRememberedLanguageSelections(configuration)
        mutableIsLanguageSelectionPanelPresented.value = false
        scope.launch {
            languageSettingsStore?.save(currentLanguageSelectionState)
        }
    }

    /**
     * Stops this class's collector first, so no further states reach applySessionState while the
     * shell and the coordinator shut down.
     */
    fun cancel() {
        stateJob.cancel()
        expressionSpeechShell.cancel()
        sessionCoordinator.cancel()
    }

    /**
     * Runs for every emitted state. The panel opens only once per confirmed exit, because the flag
     * is cleared before presenting.
     */
    private fun applySessionState(state: TranslationSessionState) {
        reconcileSelectedWordSelection(state)

        if (
            isWaitingToPresentLanguageSelectionAfterExit &&
            state.recognitionState.isLanguageSelectionAvailable
        ) {
            isWaitingToPresentLanguageSelectionAfterExit = false
            presentLanguageSelectionPanel()
        }
    }

    /**
     * A selection is dropped when its segment has disappeared, when it is in Result text while the
     * segment is not Completed, or when the segment is Blocked. For example, a word picked from a
     * translated result is cleared if that segment's phase leaves Completed. The last two checks
     * may both clear it, which is harmless.
     */
    private fun reconcileSelectedWordSelection(state: TranslationSessionState) {
        val selection = selectedWordSelection.value ?: return
        val segment = state.segments.firstOrNull { it.id == selection.segmentID }
        if (segment == null) {
            mutableSelectedWordSelection.value = null
            return
        }
        if (
            selection.textRole == ExpressionHistoryTextRole.Result &&
            segment.phase !is TranslationSegmentPhase.Completed
        ) {
            mutableSelectedWordSelection.value = null
        }
        if (segment.phase == TranslationSegmentPhase.Blocked) {
            mutableSelectedWordSelection.value = null
        }
    }

    /**
     * Returns null when the segment is missing or Blocked. The reference text is the segment's
     * display translation, not the raw result.
     */
    private fun makeScenarioPracticeRequest(
        selection: ExpressionWordSelection
    ): ExpressionScenarioPracticeRequest? {
        val segment = viewState.value.segments.firstOrNull { it.id == selection.segmentID }
            ?: return null
        if (segment.phase == TranslationSegmentPhase.Blocked) {
            return null
        }
        return ExpressionScenarioPracticeRequest(
            selectedWord = selection.token.text,
            sourceText = segment.sourceText,
            referenceText = segment.translatedTextForDisplay,
            source = ExpressionScenarioPracticeSource.Translation
        )
    }

    /**
     * The draft is reset each time the panel opens, so unsaved edits from an earlier visit never
     * reappear.
     */
    private fun presentLanguageSelectionPanel() {
        mutableDraftLanguageConfiguration.value = effectiveLanguageConfiguration.value
        mutableIsLanguageSelectionPanelPresented.value = true
    }

    /**
     * The when is exhaustive over the two configuration kinds, and exactly one remembered field is
     * overwritten.
     */
    private fun syncRememberedLanguageSelections(configuration: TranslationLanguageConfiguration) {
        when (configuration) {
            is TranslationLanguageConfiguration.Bilingual -> {
                rememberedBilingualPair = configuration.pair
            }

            is TranslationLanguageConfiguration.SingleDirection -> {
                rememberedSingleDirectionTarget = configuration.target
            }
        }
    }

    /**
     * Only Running needs a prompt, because Starting and Cleaning are already filtered out by
     * canTapLanguageEntry.
     */
    private fun requiresLanguageExitConfirmation(): Boolean {
        return viewState.value.recognitionState is RecognitionSessionState.Running
    }

    /**
     * Written as an exhaustive when, so a new recognition state will not compile until it is
     * classified here.
     */
    private fun canTapLanguageEntry(): Boolean {
        return when (viewState.value.recognitionState) {
            is RecognitionSessionState.Idle,
            is RecognitionSessionState.Running,
            is RecognitionSessionState.Failed -> true
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Cleaning -> false
        }
    }

    /**
     * A missing segment yields a null phase, which is not Blocked, so unknown IDs count as not
     * blocked.
     */
    private fun isBlockedSegment(id: String): Boolean =
        viewState.value.segments.firstOrNull { it.id == id }?.phase ==
            TranslationSegmentPhase.Blocked

    /**
     * Readiness is checked before the network, and either one declining returns false. A null
     * presenter lets that step pass.
     */
    private suspend fun canProceedScenarioPracticeGeneration(): Boolean {
        if (readinessPresenter != null) {
            if (
                !readinessPresenter.canProceed(
                    JieliDeviceReadinessTrigger.ScenarioPracticeEntry
                )
            ) {
                return false
            }
        }
        networkPreflightPresenter?.let {
            if (!it.canProceed(ScenarioPracticeNetworkRequiredFeatureName)) {
                return false
            }
        }
        return true
    }

    /**
     * Only Idle and Failed allow the panel, which is the condition both the confirm path and
     * applySessionState wait for.
     */
    private val RecognitionSessionState.isLanguageSelectionAvailable: Boolean
        get() = when (this) {
            is RecognitionSessionState.Idle -> true
            is RecognitionSessionState.Failed -> true
            is RecognitionSessionState.Starting -> false
            is RecognitionSessionState.Running -> false
            is RecognitionSessionState.Cleaning -> false
        }

    /**
     * Feature names passed to the network preflight presenter, one for live recognition and one
     * for scenario practice generation.
     */
    private companion object {
        const val NetworkRequiredFeatureName = "实时翻译"
        const val ScenarioPracticeNetworkRequiredFeatureName = "生成情景练习"
    }
}
