/*
 * Runs the scenario practice detail page. It loads a scenario's exercises, publishes one immutable
 * presentation snapshot through a StateFlow, and steps through the exercises with a cooldown
 * between switches. Exercise audio is prepared through the audio service, cached per exercise id,
 * and played through the playback controller. While "protected" playback runs, follow-reading
 * feedback is hidden until the controller reports that item finished, stopped or failed.
 * Follow-reading recognition is started and stopped either on the session directly or through the
 * app recognition lifecycle coordinator. A playback context generation, bumped on every switch,
 * finish and exit, lets late coroutine results and events see that they belong to an older context
 * and drop themselves.
 */
package com.zalvoza.translator.features.scenariopractice.viewmodels

import com.zalvoza.translator.features.scenariopractice.components.detail.scenarioPracticeFollowReadingWaveformConfiguration
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.features.scenariopractice.pipeline.NoopScenarioPracticePlaybackController
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeAudioService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeFeedbackSound
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeFeedbackSoundResolving
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackControlling
import com.zalvoza.translator.features.scenariopractice.pipeline.scenarioPracticeDetailPlaybackScope
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingPhase
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingResult
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingResultPresentationCompletion
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingSessionCoordinating
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingState
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeRecognitionLifecycleAdapter
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackContextScope
import com.zalvoza.translator.services.audio.AudioPlaybackIntent
import com.zalvoza.translator.services.audio.AudioPlaybackObservation
import com.zalvoza.translator.services.audio.AudioPlaybackRequest
import com.zalvoza.translator.services.audio.CoordinatedAudioPlaybackEvent
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleActivationSource
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleCoordinator
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import com.zalvoza.translator.shared.audio.ui.AudioWaveformHeightMapper
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A null repository makes load show an empty page. A null audioService means no exercise audio is
 * ever prepared or played. The optional collaborators are each checked before use, so any of them
 * can be left out. dateProvider is read only to measure how long audio preparation took. The
 * cooldown length and its sleep function are parameters; a length of zero or less removes the wait
 * entirely.
 */
class ScenarioPracticeDetailViewModel(
    private val scenarioID: String,
    private val repository: ScenarioPracticeRepository?,
    private val audioService: ScenarioPracticeAudioService?,
    private val playbackController: ScenarioPracticePlaybackControlling = NoopScenarioPracticePlaybackController,
    private val sharedState: ScenarioPracticeSharedState,
    private val scope: CoroutineScope,
    private val toastSink: AppToastSink? = null,
    private val followReadingSession: ScenarioPracticeFollowReadingSessionCoordinating? = null,
    private val feedbackSoundResolver: ScenarioPracticeFeedbackSoundResolving? = null,
    private val recognitionLifecycleCoordinator: AppRecognitionLifecycleCoordinator? = null,
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val dateProvider: () -> Instant = { Instant.now() },
    private val exerciseSwitchCooldownMillis: Long = defaultScenarioPracticeExerciseSwitchCooldownMillis,
    private val exerciseSwitchCooldownSleep: suspend (Long) -> Unit = { delay(it) },
) {
    companion object {
        /**
         * Shown as an error toast whenever audio preparation throws, on both the manual path and
         * the automatic path.
         */
        const val serviceUnavailableMessage: String = "服务异常"
        /**
         * Exposes the same scope value that currentPlaybackContext builds every context from.
         */
        val scenarioPracticeDetailScope: AudioPlaybackContextScope = scenarioPracticeDetailPlaybackScope
    }

    // Random per view model instance, so two detail pages open for the same scenario still hand
    // the lifecycle coordinator distinct adapter instance IDs.
    private val detailEntryID: String = UUID.randomUUID().toString()

    // Every update below goes through copy on the current value, so fields a step does not name
    // keep whatever the last writer left in them.
    private val _presentation: MutableStateFlow<ScenarioPracticeDetailPresentation> =
        MutableStateFlow(ScenarioPracticeDetailPresentation())
    val presentation: StateFlow<ScenarioPracticeDetailPresentation> = _presentation.asStateFlow()

    // Replaced only by load. currentExerciseIndex is a 0-based position in this list, and readers
    // use getOrNull, so an empty list yields no current exercise.
    private var exercises: List<ScenarioPracticeExercise> = emptyList()
    private var currentExerciseIndex: Int = 0
    // Maps exercise id to a prepared file path. detailAudioPath drops an entry once its file no
    // longer exists on disk.
    private val detailAudioPaths: MutableMap<String, String> = mutableMapOf()
    // One in-flight preparation per exercise id, shared by the manual and automatic paths so they
    // never prepare the same exercise twice at once.
    private val detailAudioTasks: MutableMap<String, Deferred<String>> = mutableMapOf()
    // Folded into every AudioPlaybackContext. Async work captures a context and later compares it
    // with currentPlaybackContext(), so a bump here makes that work give up.
    private var playbackContextGeneration: Long = 0
    // The context and item ID of the last request handed to preparePlayback, plus how follow
    // reading should be shown meanwhile. All three are set and cleared together.
    private var protectedPlaybackContext: AudioPlaybackContext? = null
    private var protectedPlaybackItemID: String? = null
    private var protectedPlaybackPresentationPolicy: ScenarioPracticePlaybackPresentationPolicy? = null
    // While true, currentNavigationAvailability reports every navigation action as disabled.
    private var isExerciseSwitchCoolingDown: Boolean = false
    private var exerciseSwitchCooldownJob: Job? = null
    private var manualPlaybackPreparationJob: Job? = null
    // Bumped on every new manual preparation, switch and exit. A job compares it with the value it
    // captured, so a job that was cancelled or replaced leaves the page alone even if its catch or
    // finally still runs.
    private var manualPlaybackPreparationID: Long = 0
    // While true, incoming follow-reading state is shown as idle, with no result and with the
    // prompt hidden.
    private var isPlaybackPresentationSuppressed: Boolean = false
    private var isFollowReadingPageActive: Boolean = false
    private var isAppForegroundActive: Boolean = false
    // Round IDs seen while suppression was on. Cleared whenever an exercise is published,
    // switched, finished or exited.
    private val playbackSuppressedFollowReadingRoundIDs: MutableSet<String> = mutableSetOf()
    // Set only once audio for the current exercise is prepared and the call is still current.
    // Reset to null on every publish. Also used to recognise this page's own playback events.
    private var currentExerciseAudioPath: String? = null
    private var playbackObservation: AudioPlaybackObservation? = null
    // Non-null only while a coordinator activation returned a lifecycle. It decides whether
    // deactivation goes through the coordinator or straight to the session.
    private var appRecognitionLifecycleID: AppRecognitionLifecycleID? = null
    // Generation counter for activation jobs. A job only acts while this still equals the value it
    // captured.
    private var followReadingLifecycleID: Long = 0
    private var followReadingActivationJob: Job? = null

    // Runs once per instance. The playback observer is cancelled in handleDetailExit; the two
    // collectors run as long as scope does.
    init {
        playbackObservation = playbackController.addPlaybackEventObserver(scope) { event ->
            handlePlaybackEvent(event)
        }
        val followReadingSession = followReadingSession
        if (followReadingSession != null) {
            scope.launch {
                // Every session state change is projected into the presentation and forwarded to
                // the recognition coordinator.
                followReadingSession.state.collect { state ->
                    applyFollowReadingState(state)
                }
            }
            scope.launch {
                // Completions drive the automatic advance after a successful reading.
                followReadingSession.resultPresentationCompletions.collect { completion ->
                    handleResultPresentationCompletion(completion)
                }
            }
        }
    }

    // Shows the skeleton, then loads the scenario detail. first is the scenario, read for title
    // and isUnread, and second is the exercise list.
    suspend fun load() {
        _presentation.value = _presentation.value.copy(isShowingExerciseSkeleton = true)
        val scenarioDetail = repository?.loadScenarioDetail(scenarioID)
        // Covers both a missing repository and a scenario the repository could not find.
        if (scenarioDetail == null) {
            exercises = emptyList()
            currentExerciseIndex = 0
            currentExerciseAudioPath = null
            // A fresh presentation rather than a copy, so every earlier value, including the title
            // and follow-reading state, is dropped.
            _presentation.value = ScenarioPracticeDetailPresentation(isShowingExerciseSkeleton = false)
            return
        }

        exercises = scenarioDetail.second
        currentExerciseIndex = 0
        // Protection starts before publishCurrentExercise on purpose. It sets suppression, so
        // publishing sees shouldResetFollowReadingPresentation as true and opens the first
        // exercise with follow reading idle and the prompt hidden. This happens only when an audio
        // service exists.
        audioService?.let {
            exercises.firstOrNull()?.let { exercise ->
                ensureProtectedPromptPlayback(
                    exercise = exercise,
                    context = currentPlaybackContext(),
                    intent = AudioPlaybackIntent.Automatic,
                )
            }
        }
        publishCurrentExercise(scenarioTitle = scenarioDetail.first.title)
        _presentation.value = _presentation.value.copy(isShowingExerciseSkeleton = false)

        // Any failure while marking the scenario read is swallowed, so it never blocks the
        // autoplay below.
        if (scenarioDetail.first.isUnread) {
            runCatching {
                sharedState.markScenarioAsRead(scenarioID)
            }
        }

        // Uses the default shouldPlay = true, so the first exercise plays automatically once its
        // audio is ready.
        autoplayCurrentExerciseIfPossible()
    }

    // Going back never autoplays; going forward does.
    fun handlePreviousExerciseTap() {
        beginExerciseSwitchIfPossible(delta = -1, shouldAutoplay = false)
    }

    fun handleNextExerciseTap() {
        beginExerciseSwitchIfPossible(delta = 1, shouldAutoplay = true)
    }

    fun handleNextOrFinishTap() {
        val presentation = _presentation.value
        // Blocks while the finish dialog is up or the next action is disabled, which covers the
        // cooldown and an empty list. The same cooldown reason code is logged in either case.
        if (presentation.isShowingFinishDialog || !presentation.canTriggerNextAction) {
            logScenarioPracticeDecision(
                stage = "exercise_switch",
                result = "blocked",
                reasonCode = "exercise_switch_blocked_cooldown",
                resultCategory = "blocked",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = presentation.currentExercise,
            )
            return
        }

        // With 3 exercises at index 2 this opens the finish dialog; at index 1 it moves to the
        // next exercise.
        if (isOnLastExercise()) {
            showFinishDialog()
        } else {
            handleNextExerciseTap()
        }
    }

    // The page is expected to react to shouldExitToScenarioList; closing the dialog always leads
    // to leaving the page.
    fun handleFinishDialogDismissRequest() {
        _presentation.value = _presentation.value.copy(
            isShowingFinishDialog = false,
            shouldExitToScenarioList = true,
        )
    }

    fun handlePlayAudioTap() {
        val readinessPresenter = readinessPresenter
        // With a presenter, playback waits for its readiness gate, and the presenter decides when
        // or whether the closure runs. Without one, playback proceeds at once.
        if (readinessPresenter != null) {
            readinessPresenter.performWhenReady(JieliDeviceReadinessTrigger.PlaybackAction) {
                handlePlayAudioAfterReadinessGate()
            }
            return
        }
        handlePlayAudioAfterReadinessGate()
    }

    private fun handlePlayAudioAfterReadinessGate() {
        val exercise = _presentation.value.currentExercise
        if (exercise == null) {
            logScenarioPracticeDecision(
                stage = "manual_action",
                result = "suppressed",
                reasonCode = "manual_action_suppressed",
                resultCategory = "skipped",
                decision = "block",
                context = currentPlaybackContext(),
            )
            return
        }
        val filePath = currentExerciseAudioPath
        // Both checks are needed. Autoplay marks a cached exercise Ready before
        // currentExerciseAudioPath is assigned, so Ready alone does not prove a path exists.
        if (_presentation.value.currentAudioStatus.phase == ScenarioPracticeExerciseAudioPhase.Ready &&
            filePath != null
        ) {
            playPreparedAudio(exercise, filePath, currentPlaybackContext())
            return
        }
        // This path does nothing when no audio service exists.
        prepareAndPlayCurrentExerciseManually(exercise)
    }

    private fun playPreparedAudio(
        exercise: ScenarioPracticeExercise,
        filePath: String,
        context: AudioPlaybackContext,
    ) {
        // Protection is registered before playManual, so the controller's Started event already
        // matches the protected context and item. The protected request carries an empty path, but
        // matching uses only context and item ID.
        ensureProtectedPromptPlayback(
            exercise = exercise,
            context = context,
            intent = AudioPlaybackIntent.Manual,
        )
        val request = makePlaybackRequest(exercise, filePath, context, AudioPlaybackIntent.Manual)
        runCatching {
            playbackController.playManual(request)
        }.onFailure {
            // If playManual throws, no terminal event will follow, so the prompt is restored here
            // instead.
            restoreFollowReadingPromptAfterPlayback()
        }
    }

    fun handleFollowReadingAppear() {
        isFollowReadingPageActive = true
        scheduleFollowReadingActivationIfPossible()
    }

    fun handleFollowReadingDisappear() {
        isFollowReadingPageActive = false
        // Bumping the generation makes a pending activation job skip, or undo, its activation even
        // if the cancel below arrives late.
        followReadingLifecycleID += 1
        followReadingActivationJob?.cancel()
        followReadingActivationJob = null
        deactivateFollowReadingLifecycle(AppRecognitionLifecycleActivationSource.App)
    }

    fun handleAppForegroundActivityChange(isActive: Boolean) {
        // Read only when deciding whether a successful reading may auto-advance.
        isAppForegroundActive = isActive
    }

    fun handleDetailExit() {
        // Captured before the generation bump, so logging and invalidation target the context that
        // was in use.
        val playbackContext = currentPlaybackContext()
        logScenarioPracticeDecision(
            stage = "session_cleanup",
            result = "requested",
            reasonCode = "session_cleanup_requested",
            resultCategory = "cleanup",
            decision = "proceed",
            context = playbackContext,
            exercise = _presentation.value.currentExercise,
        )
        // After this bump, preparation coroutines still awaiting audio see a different context and
        // drop their results.
        playbackContextGeneration += 1
        playbackSuppressedFollowReadingRoundIDs.clear()
        playbackController.invalidateContext(playbackContext)
        playbackController.stopAndClear()
        // Stops everything on the controller and then restores it, unlike the switch path, which
        // stops only the old context.
        playbackController.forceRestore()
        _presentation.value = _presentation.value.copy(isCurrentExerciseAudioPlaying = false)
        clearPlaybackProtectionTracking()
        manualPlaybackPreparationJob?.cancel()
        manualPlaybackPreparationJob = null
        // Bumped even after cancel, so the cancelled job's catch and finally see a mismatch and
        // touch neither state nor the job field.
        manualPlaybackPreparationID += 1
        // Cancels shared preparations as well, so a later page instance has to prepare audio
        // again.
        clearDetailAudioCache()
        handleFollowReadingDisappear()
        exerciseSwitchCooldownJob?.cancel()
        exerciseSwitchCooldownJob = null
        // Cancelled last, so events raised by the stop calls above are still handled.
        playbackObservation?.cancel()
        playbackObservation = null
    }

    // Unlike the scheduled path, this checks neither page activity nor the activation generation,
    // and it does not skip when recognition is already active.
    suspend fun activateFollowReading() {
        val exercise = _presentation.value.currentExercise
        if (exercise == null) {
            logScenarioPracticeDecision(
                stage = "follow_reading_start",
                result = "blocked",
                reasonCode = "follow_reading_start_blocked_missing_exercise",
                resultCategory = "blocked",
                decision = "block",
                context = currentPlaybackContext(),
            )
            return
        }
        logScenarioPracticeDecision(
            stage = "follow_reading_start",
            result = "requested",
            reasonCode = "follow_reading_start_requested",
            resultCategory = "requested",
            decision = "proceed",
            context = currentPlaybackContext(),
            exercise = exercise,
        )
        activateFollowReadingLifecycle()
    }

    fun deactivateFollowReading() {
        deactivateFollowReadingLifecycle(AppRecognitionLifecycleActivationSource.App)
    }

    private fun publishCurrentExercise(
        scenarioTitle: String = _presentation.value.scenarioTitle,
    ) {
        // An index past the end yields null, which the session and the presentation both receive.
        val exercise = exercises.getOrNull(currentExerciseIndex)
        // Forgets the previous exercise's path, so a play tap cannot reuse it and its playback
        // events stop matching the current exercise.
        currentExerciseAudioPath = null
        followReadingSession?.updateCurrentExercise(exercise)
        playbackSuppressedFollowReadingRoundIDs.clear()
        val navigationAvailability = currentNavigationAvailability()
        // True only when protected playback has already begun for the new exercise. The prompt's
        // visibility is the inverse, so without suppression the prompt is shown and the earlier
        // follow-reading values are kept.
        val shouldResetFollowReadingPresentation = isPlaybackPresentationSuppressed && exercise != null
        val pageState = _presentation.value
        _presentation.value = pageState.copy(
            scenarioTitle = scenarioTitle,
            currentExercise = exercise,
            currentAudioStatus = ScenarioPracticeExerciseAudioStatus.Empty,
            isCurrentExerciseAudioPlaying = false,
            canGoToPrevious = navigationAvailability.canGoToPrevious,
            isOnFirstExercise = currentExerciseIndex == 0,
            canGoToNext = navigationAvailability.canGoToNext,
            canTriggerNextAction = navigationAvailability.canTriggerNextAction,
            followReadingMatchedTokenIDs = if (shouldResetFollowReadingPresentation) {
                emptySet()
            } else {
                _presentation.value.followReadingMatchedTokenIDs
            },
            followReadingPhase = if (shouldResetFollowReadingPresentation) {
                ScenarioPracticeFollowReadingPhase.Idle
            } else {
                _presentation.value.followReadingPhase
            },
            followReadingResult = if (shouldResetFollowReadingPresentation) {
                null
            } else {
                _presentation.value.followReadingResult
            },
            isFollowReadingListening = if (shouldResetFollowReadingPresentation) {
                false
            } else {
                _presentation.value.isFollowReadingListening
            },
            isFollowReadingPromptVisible = !shouldResetFollowReadingPresentation,
            followReadingWaveformHeights = if (shouldResetFollowReadingPresentation) {
                scenarioPracticeFollowReadingWaveformConfiguration.idleHeights
            } else {
                _presentation.value.followReadingWaveformHeights
            },
            progressExerciseNumber = if (exercises.isEmpty()) 0 else currentExerciseIndex + 1,
            progressExerciseTotal = exercises.size,
            nextActionTitle = if (isOnLastExercise()) "完成" else "下一题",
        )
        // Each newly published exercise tries to start recognition again. This is skipped if
        // recognition is still active from before.
        scheduleFollowReadingActivationIfPossible()
    }

    private fun scheduleFollowReadingActivationIfPossible() {
        // Returns without bumping the generation, so an activation that is already pending or
        // running stays valid.
        if (isFollowReadingActivationActive) {
            logScenarioPracticeDecision(
                stage = "follow_reading_start",
                result = "blocked",
                reasonCode = "follow_reading_start_blocked_active_lifecycle",
                resultCategory = "blocked",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = _presentation.value.currentExercise,
            )
            return
        }
        // Bumped before the page check, so an earlier pending job is invalidated even when this
        // call goes on to return early.
        followReadingLifecycleID += 1
        val generation = followReadingLifecycleID
        followReadingActivationJob?.cancel()
        followReadingActivationJob = null
        if (!isFollowReadingPageActive || _presentation.value.currentExercise == null) {
            logScenarioPracticeDecision(
                stage = "follow_reading_start",
                result = "blocked",
                reasonCode = "follow_reading_start_blocked_missing_exercise",
                resultCategory = "blocked",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = _presentation.value.currentExercise,
            )
            return
        }
        // Runs later on scope, so both conditions are checked again before activating.
        followReadingActivationJob = scope.launch {
            try {
                if (isFollowReadingPageActive && followReadingLifecycleID == generation) {
                    activateFollowReadingLifecycle()
                    // The page may have left or rescheduled while activation was suspended.
                    if (!isFollowReadingPageActive || followReadingLifecycleID != generation) {
                        deactivateFollowReadingLifecycle(AppRecognitionLifecycleActivationSource.App)
                    }
                }
            } finally {
                // Clears the field only when no newer schedule has already replaced it with its
                // own job.
                if (followReadingLifecycleID == generation) {
                    followReadingActivationJob = null
                }
            }
        }
    }

    private suspend fun activateFollowReadingLifecycle() {
        // Without a session there is nothing to start; without a coordinator the session starts
        // recognition on its own.
        val session = followReadingSession ?: return
        val coordinator = recognitionLifecycleCoordinator
        if (coordinator == null) {
            session.startRecognition()
            return
        }
        // The adapter wraps the session under this page's instance ID, letting the coordinator
        // drive it.
        val adapter = ScenarioPracticeRecognitionLifecycleAdapter(
            instanceID = makeFollowReadingLifecycleInstanceID(),
            session = session,
        )
        val result = coordinator.activate(
            adapter = adapter,
            source = AppRecognitionLifecycleActivationSource.App,
        )
        // If the coordinator returns no lifecycle, no ID is recorded, and later deactivation falls
        // through to stopping the session directly. When an ID is recorded, the current
        // recognition state is pushed at once so the coordinator starts in step with the session.
        result.lifecycle?.let {
            appRecognitionLifecycleID = it.id
            coordinator.update(
                lifecycleID = it.id,
                state = session.state.value.recognitionState,
            )
        }
    }

    private fun deactivateFollowReadingLifecycle(
        source: AppRecognitionLifecycleActivationSource,
    ) {
        val lifecycleID = appRecognitionLifecycleID
        val coordinator = recognitionLifecycleCoordinator
        // Only a lifecycle this page recorded is deactivated through the coordinator. In every
        // other case the session is stopped directly.
        if (lifecycleID != null && coordinator != null) {
            coordinator.deactivate(
                lifecycleID = lifecycleID,
                source = source,
            )
            appRecognitionLifecycleID = null
            return
        }
        followReadingSession?.stopRecognition()
    }

    // With a coordinator present, activity means holding a lifecycle ID. Without one, it means the
    // session reports Running.
    private val isFollowReadingActivationActive: Boolean
        get() = when {
            appRecognitionLifecycleID != null -> true
            recognitionLifecycleCoordinator != null -> false
            else -> when (followReadingSession?.state?.value?.recognitionState) {
                is RecognitionSessionState.Running -> true
                else -> false
            }
        }

    private fun beginExerciseSwitchIfPossible(
        delta: Int,
        shouldAutoplay: Boolean,
    ) {
        val pageState = _presentation.value
        // Only steps of -1 and 1 are accepted. Any other delta is logged and ignored.
        val canNavigate = when (delta) {
            -1 -> pageState.canGoToPrevious
            1 -> pageState.canGoToNext
            else -> {
                logScenarioPracticeDecision(
                    stage = "exercise_switch",
                    result = "blocked",
                    reasonCode = "manual_action_suppressed",
                    resultCategory = "blocked",
                    decision = "block",
                    context = currentPlaybackContext(),
                    exercise = pageState.currentExercise,
                )
                return
            }
        }
        // During cooldown both flags are false, so the reason code tells a cooldown block apart
        // from the end of the list.
        if (!canNavigate) {
            logScenarioPracticeDecision(
                stage = "exercise_switch",
                result = "blocked",
                reasonCode = if (isExerciseSwitchCoolingDown) {
                    "exercise_switch_blocked_cooldown"
                } else {
                    "manual_action_suppressed"
                },
                resultCategory = "blocked",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = pageState.currentExercise,
            )
            return
        }
        // The outgoing context, captured before the bump, so the stop below targets only audio
        // from that context.
        val playbackContext = currentPlaybackContext()
        logScenarioPracticeDecision(
            stage = "exercise_switch",
            result = "requested",
            reasonCode = "exercise_switch_requested",
            resultCategory = "requested",
            decision = "proceed",
            context = playbackContext,
            exercise = pageState.currentExercise,
        )
        // The new generation makes in-flight autoplay and preparation for the old exercise drop
        // their results.
        playbackContextGeneration += 1
        playbackSuppressedFollowReadingRoundIDs.clear()
        manualPlaybackPreparationJob?.cancel()
        manualPlaybackPreparationJob = null
        manualPlaybackPreparationID += 1
        playbackController.stopAndClear(context = playbackContext)
        playbackController.forceRestore()
        clearPlaybackProtectionTracking()
        // Set before publishing, so the published navigation flags are all false until the
        // cooldown ends.
        isExerciseSwitchCoolingDown = true
        // Stays in range because the presented canGoToPrevious and canGoToNext were checked above.
        currentExerciseIndex += delta
        // Moving forward starts protection under the new context before publishing, which resets
        // follow reading. Moving back lifts suppression and shows the prompt instead.
        if (shouldAutoplay) {
            exercises.getOrNull(currentExerciseIndex)?.let { exercise ->
                ensureProtectedPromptPlayback(
                    exercise = exercise,
                    context = currentPlaybackContext(),
                    intent = AudioPlaybackIntent.Automatic,
                )
            }
        } else {
            restoreFollowReadingPromptAfterPlayback()
        }
        publishCurrentExercise()
        logScenarioPracticeDecision(
            stage = "exercise_switch",
            result = "completed",
            reasonCode = "exercise_switch_completed",
            resultCategory = "success",
            decision = "proceed",
            context = currentPlaybackContext(),
            exercise = _presentation.value.currentExercise,
        )
        scheduleExerciseSwitchCooldownIfNeeded()

        // Runs even when not autoplaying, so going back still prepares the exercise's audio and
        // shows its status; it just does not play.
        scope.launch {
            autoplayCurrentExerciseIfPossible(shouldPlay = shouldAutoplay)
        }
    }

    private fun prepareAndPlayCurrentExerciseManually(
        exercise: ScenarioPracticeExercise,
    ) {
        // Without an audio service the tap has no effect.
        val localAudioService = audioService ?: return
        manualPlaybackPreparationJob?.cancel()
        manualPlaybackPreparationID += 1
        val playbackContext = currentPlaybackContext()
        val preparationID = manualPlaybackPreparationID

        // Protection begins before loading, so follow reading stays hidden while the file is
        // prepared.
        ensureProtectedPromptPlayback(
            exercise = exercise,
            context = playbackContext,
            intent = AudioPlaybackIntent.Manual,
        )
        // Left alone if autoplay already shows Loading, so the status does not flicker.
        if (_presentation.value.currentAudioStatus.phase != ScenarioPracticeExerciseAudioPhase.Loading) {
            _presentation.value = _presentation.value.copy(
                currentAudioStatus = ScenarioPracticeExerciseAudioStatus(
                    phase = ScenarioPracticeExerciseAudioPhase.Loading,
                    hadLocalCache = false,
                ),
            )
        }

        manualPlaybackPreparationJob = scope.launch {
            try {
                val filePath = prepareDetailAudio(exercise, localAudioService)
                // A newer manual request, a switch or an exit bumped the ID, so this job steps
                // aside.
                if (manualPlaybackPreparationID != preparationID) return@launch
                // Also drops the result if the exercise or context changed while the job was
                // waiting.
                if (_presentation.value.currentExercise?.id != exercise.id ||
                    currentPlaybackContext() != playbackContext
                ) {
                    return@launch
                }
                currentExerciseAudioPath = filePath
                _presentation.value = _presentation.value.copy(
                    currentAudioStatus = ScenarioPracticeExerciseAudioStatus(
                        phase = ScenarioPracticeExerciseAudioPhase.Ready,
                        isSuccessful = true,
                        hadLocalCache = false,
                    ),
                )
                playPreparedAudio(exercise, filePath, playbackContext)
            } catch (throwable: Throwable) {
                if (manualPlaybackPreparationID != preparationID) return@launch
                if (_presentation.value.currentExercise?.id != exercise.id ||
                    currentPlaybackContext() != playbackContext
                ) {
                    return@launch
                }
                // Releases what the controller was holding for this request before the prompt
                // comes back.
                playbackController.forceRestore()
                restoreFollowReadingPromptAfterPlayback()
                _presentation.value = _presentation.value.copy(
                    currentAudioStatus = ScenarioPracticeExerciseAudioStatus(
                        phase = ScenarioPracticeExerciseAudioPhase.Failed,
                        isSuccessful = false,
                        hadLocalCache = false,
                    ),
                )
                toastSink?.show(
                    AppToastModel(
                        message = serviceUnavailableMessage,
                        style = AppToastStyle.Error,
                        accessory = AppToastAccessory.None,
                        durationNanoseconds = AppToastDurations.Standard,
                    ),
                )
            } finally {
                // Clears the field only if no newer manual preparation replaced this job.
                if (manualPlaybackPreparationID == preparationID) {
                    manualPlaybackPreparationJob = null
                }
            }
        }
    }

    private suspend fun autoplayCurrentExerciseIfPossible(shouldPlay: Boolean = true) {
        val exercise = _presentation.value.currentExercise ?: return
        val playbackContext = currentPlaybackContext()
        val localAudioService = audioService ?: return
        // Checked before preparing, so a cached exercise shows Ready at once and a cold one shows
        // Loading.
        val isCached = hasDetailCachedAudio(exercise)
        if (shouldPlay) {
            ensureProtectedPromptPlayback(
                exercise = exercise,
                context = playbackContext,
                intent = AudioPlaybackIntent.Automatic,
            )
        }
        _presentation.value = _presentation.value.copy(
            currentAudioStatus = if (isCached) {
                ScenarioPracticeExerciseAudioStatus(
                    phase = ScenarioPracticeExerciseAudioPhase.Ready,
                    isSuccessful = true,
                    hadLocalCache = true,
                )
            } else {
                ScenarioPracticeExerciseAudioStatus(
                    phase = ScenarioPracticeExerciseAudioPhase.Loading,
                    hadLocalCache = false,
                )
            },
        )

        val startedAt = dateProvider()
        // Not measured for cached audio: loadDurationSeconds is null then. Otherwise it is elapsed
        // milliseconds over 1000, so 1250 ms becomes 1.25.
        try {
            val filePath = prepareDetailAudio(exercise, localAudioService)
            // Drops the result if the user moved on or the page left while the file was being
            // prepared.
            if (_presentation.value.currentExercise?.id != exercise.id ||
                currentPlaybackContext() != playbackContext
            ) {
                return
            }
            currentExerciseAudioPath = filePath
            _presentation.value = _presentation.value.copy(
                currentAudioStatus = ScenarioPracticeExerciseAudioStatus(
                    phase = ScenarioPracticeExerciseAudioPhase.Ready,
                    loadDurationSeconds = if (isCached) {
                        null
                    } else {
                        Duration.between(startedAt, dateProvider()).toMillis() / 1000.0
                    },
                    isSuccessful = true,
                    hadLocalCache = isCached,
                ),
            )
            // A running manual preparation will play the audio itself, so autoplay stays quiet to
            // avoid a second start.
            if (shouldPlay && manualPlaybackPreparationJob == null) {
                playbackController.playImmediate(
                    makePlaybackRequest(exercise, filePath, playbackContext, AudioPlaybackIntent.Automatic),
                )
            }
        } catch (throwable: Throwable) {
            if (_presentation.value.currentExercise?.id != exercise.id ||
                currentPlaybackContext() != playbackContext
            ) {
                return
            }
            // forceRestore is called only when this call had started protection, that is, when
            // shouldPlay was true.
            if (shouldPlay) {
                playbackController.forceRestore()
            }
            restoreFollowReadingPromptAfterPlayback()
            _presentation.value = _presentation.value.copy(
                currentAudioStatus = ScenarioPracticeExerciseAudioStatus(
                    phase = ScenarioPracticeExerciseAudioPhase.Failed,
                    loadDurationSeconds = if (isCached) {
                        null
                    } else {
                        Duration.between(startedAt, dateProvider()).toMillis() / 1000.0
                    },
                    isSuccessful = false,
                    hadLocalCache = isCached,
                ),
            )
            toastSink?.show(
                AppToastModel(
                    message = serviceUnavailableMessage,
                    style = AppToastStyle.Error,
                    accessory = AppToastAccessory.None,
                    durationNanoseconds = AppToastDurations.Standard,
                ),
            )
        }
    }

    private suspend fun prepareDetailAudio(
        exercise: ScenarioPracticeExercise,
        audioService: ScenarioPracticeAudioService,
    ): String {
        // Serves an existing cached file first, then joins an in-flight preparation, and only then
        // starts a new one.
        detailAudioPath(exercise)?.let { return it }
        // Join an in-flight preparation for the same exercise instead of starting another one.
        detailAudioTasks[exercise.id]?.let { return it.await() }

        // The work runs in its own scope.launch. A caller cancelled while awaiting therefore stops
        // only its own wait, and the shared preparation goes on for any other callers.
        val deferred = CompletableDeferred<String>()
        detailAudioTasks[exercise.id] = deferred
        val job = scope.launch {
            runCatching {
                audioService.prepareAudioFile(exercise)
            }.onSuccess {
                deferred.complete(it)
            }.onFailure {
                // Removed before completing, so the next call starts a fresh attempt instead of
                // joining a failed one. The identity check leaves a newer entry untouched.
                if (detailAudioTasks[exercise.id] === deferred) {
                    detailAudioTasks.remove(exercise.id)
                }
                deferred.completeExceptionally(it)
            }
        }
        // Cancelling the deferred, as clearDetailAudioCache does, cancels the underlying
        // preparation too.
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                job.cancel()
            }
        }

        return try {
            val path = deferred.await()
            // Only the caller that created the deferred stores the path. Callers that join through
            // the line above receive the path without writing it.
            detailAudioPaths[exercise.id] = path
            path
        } finally {
            // An entry whose creator was cancelled before completion stays in the map, and later
            // callers join it.
            if (detailAudioTasks[exercise.id] === deferred && deferred.isCompleted) {
                detailAudioTasks.remove(exercise.id)
            }
        }
    }

    private fun hasDetailCachedAudio(exercise: ScenarioPracticeExercise): Boolean =
        detailAudioPath(exercise) != null

    private fun detailAudioPath(exercise: ScenarioPracticeExercise): String? {
        val cachedPath = detailAudioPaths[exercise.id] ?: return null
        // If the file was deleted, the entry is dropped and the exercise counts as uncached again.
        if (File(cachedPath).exists()) return cachedPath
        detailAudioPaths.remove(exercise.id)
        return null
    }

    private fun clearDetailAudioCache() {
        // Callers still awaiting these deferreds get a cancellation, which their stale checks then
        // handle.
        detailAudioTasks.values.forEach { it.cancel() }
        detailAudioTasks.clear()
        detailAudioPaths.clear()
    }

    internal fun applyFollowReadingState(state: ScenarioPracticeFollowReadingState) {
        // Recognition state is forwarded only while this page holds a coordinator lifecycle.
        appRecognitionLifecycleID?.let { lifecycleID ->
            recognitionLifecycleCoordinator?.update(
                lifecycleID = lifecycleID,
                state = state.recognitionState,
            )
        }
        val previousResult = _presentation.value.followReadingResult
        // Remembers the round that arrived during playback, so a later restore can tell it was
        // hidden.
        if (isPlaybackPresentationSuppressed) {
            state.currentRoundID?.let { playbackSuppressedFollowReadingRoundIDs += it }
            logScenarioPracticeDecision(
                stage = "follow_reading_presentation",
                result = "suppressed",
                reasonCode = "follow_reading_interrupted_by_playback",
                resultCategory = "interrupted",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = _presentation.value.currentExercise,
                roundID = state.currentRoundID,
                suppressedBy = "playback_protection",
            )
        }
        val canProjectResult = !isPlaybackPresentationSuppressed
        val result = if (canProjectResult) state.result else null
        // Under suppression the session's real result and phase are hidden, and an idle phase with
        // no result is shown.
        val phase = if (canProjectResult) state.phase else ScenarioPracticeFollowReadingPhase.Idle
        _presentation.value = _presentation.value.copy(
            followReadingMatchedTokenIDs = if (canProjectResult) {
                state.matchedSourceTokenIDs
            } else {
                emptySet()
            },
            followReadingPhase = phase,
            followReadingResult = result,
            isFollowReadingListening = phase == ScenarioPracticeFollowReadingPhase.Listening,
            isFollowReadingPromptVisible = canProjectResult,
            followReadingWaveformHeights = AudioWaveformHeightMapper.map(
                spectrum = state.audioSpectrum,
                isSpeechActive = phase == ScenarioPracticeFollowReadingPhase.Listening,
                configuration = scenarioPracticeFollowReadingWaveformConfiguration,
            ),
            shouldExitToScenarioList = _presentation.value.shouldExitToScenarioList || state.didReachInactivityTimeout,
        )
        // Sound plays only on the transition from no result to a result. Repeated states carrying
        // the same result do not replay it, and nothing plays while suppressed.
        if (previousResult == null && result != null) {
            playFeedbackSoundIfNeeded(result)
        }
    }

    internal fun handleResultPresentationCompletion(
        completion: ScenarioPracticeFollowReadingResultPresentationCompletion,
    ) {
        // Only a successful reading auto-advances, and only while the page is active and the app
        // is in the foreground.
        if (completion.result != ScenarioPracticeFollowReadingResult.Success) return
        if (!isFollowReadingPageActive || !isAppForegroundActive) return
        val presentation = _presentation.value
        // Drops a completion that belongs to an exercise the user has already left.
        if (presentation.currentExercise?.id != completion.exerciseID) return
        // Respects the switch cooldown, because the flag is false while it runs.
        if (!presentation.canTriggerNextAction) return
        handleNextOrFinishTap()
    }

    private fun playFeedbackSoundIfNeeded(result: ScenarioPracticeFollowReadingResult?) {
        if (isPlaybackPresentationSuppressed) {
            logScenarioPracticeDecision(
                stage = "feedback_playback",
                result = "skipped",
                reasonCode = "feedback_playback_skipped_playback_protection",
                resultCategory = "skipped",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = _presentation.value.currentExercise,
                suppressedBy = "playback_protection",
            )
            return
        }
        val exercise = _presentation.value.currentExercise
        if (exercise == null) {
            logScenarioPracticeDecision(
                stage = "feedback_playback",
                result = "skipped",
                reasonCode = "feedback_playback_skipped_no_result",
                resultCategory = "skipped",
                decision = "block",
                context = currentPlaybackContext(),
            )
            return
        }
        if (result == null) {
            logScenarioPracticeDecision(
                stage = "feedback_playback",
                result = "skipped",
                reasonCode = "feedback_playback_skipped_no_result",
                resultCategory = "skipped",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = exercise,
            )
            return
        }
        // For example, exercise "e1" with Success plays Correct, and the item ID built below
        // becomes "feedback-e1-correct".
        val sound = when (result) {
            ScenarioPracticeFollowReadingResult.Success -> ScenarioPracticeFeedbackSound.Correct
            ScenarioPracticeFollowReadingResult.Failure -> ScenarioPracticeFeedbackSound.Error
        }
        val filePath = feedbackSoundResolver?.filePath(sound)
        if (filePath == null) {
            logScenarioPracticeDecision(
                stage = "feedback_playback",
                result = "skipped",
                reasonCode = "feedback_playback_skipped_missing_asset",
                resultCategory = "skipped",
                decision = "block",
                context = currentPlaybackContext(),
                exercise = exercise,
            )
            return
        }
        logScenarioPracticeDecision(
            stage = "feedback_playback",
            result = "requested",
            reasonCode = "feedback_playback_requested",
            resultCategory = "requested",
            decision = "proceed",
            context = currentPlaybackContext(),
            exercise = exercise,
        )

        val request = AudioPlaybackRequest(
            context = currentPlaybackContext(),
            itemID = "feedback-${exercise.id}-${sound.name.lowercase()}",
            orderKey = exercise.orderIndex,
            filePath = filePath,
            intent = AudioPlaybackIntent.Manual,
        )
        // Protection only tracks context and item, so the prepared request carries no file.
        val protectedRequest = request.copy(filePath = "")
        // Under this policy the follow-reading result stays on screen while the sound plays, and
        // the Started event does not mark exercise audio as playing.
        applyProtectedPlaybackPresentation(
            ScenarioPracticePlaybackPresentationPolicy.PreserveFollowReadingResult,
        )
        beginProtectedPlayback(protectedRequest)
        runCatching {
            playbackController.playImmediate(request)
        }.onFailure {
            // Under PreserveFollowReadingResult a failed start only clears tracking and leaves the
            // shown result as it is.
            restoreAfterProtectedPlayback()
        }
    }

    // Hides follow reading, interrupts the session's current round, and registers the exercise as
    // protected under the given context. Both autoplay and manual play call this before any audio
    // actually starts.
    private fun ensureProtectedPromptPlayback(
        exercise: ScenarioPracticeExercise,
        context: AudioPlaybackContext,
        intent: AudioPlaybackIntent,
    ) {
        logScenarioPracticeDecision(
            stage = "protected_playback",
            result = "started",
            reasonCode = "protected_playback_started",
            resultCategory = "started",
            decision = "proceed",
            context = context,
            exercise = exercise,
            suppressedBy = "playback_protection",
        )
        applyProtectedPlaybackPresentation(
            ScenarioPracticePlaybackPresentationPolicy.SuppressFollowReading,
        )
        // The empty path is enough because protection is matched on context and item ID only.
        beginProtectedPlayback(makePlaybackRequest(exercise, "", context, intent))
    }

    // Tracking is recorded before preparePlayback, so events raised during preparation already
    // match.
    private fun beginProtectedPlayback(request: AudioPlaybackRequest) {
        protectedPlaybackContext = request.context
        protectedPlaybackItemID = request.itemID
        playbackController.preparePlayback(request)
    }

    private fun applyProtectedPlaybackPresentation(
        policy: ScenarioPracticePlaybackPresentationPolicy,
    ) {
        protectedPlaybackPresentationPolicy = policy
        // Only SuppressFollowReading hides the page and interrupts the session; the other policy
        // changes nothing on screen.
        when (policy) {
            ScenarioPracticePlaybackPresentationPolicy.SuppressFollowReading -> {
                beginPlaybackPresentationSuppression()
                followReadingSession?.interruptCurrentRoundForPlayback()
            }

            ScenarioPracticePlaybackPresentationPolicy.PreserveFollowReadingResult -> Unit
        }
    }

    // Clears every follow-reading field the page shows and resets the waveform to its idle
    // heights.
    private fun beginPlaybackPresentationSuppression() {
        isPlaybackPresentationSuppressed = true
        _presentation.value = _presentation.value.copy(
            followReadingMatchedTokenIDs = emptySet(),
            followReadingPhase = ScenarioPracticeFollowReadingPhase.Idle,
            followReadingResult = null,
            isFollowReadingListening = false,
            isFollowReadingPromptVisible = false,
            followReadingWaveformHeights = scenarioPracticeFollowReadingWaveformConfiguration.idleHeights,
        )
    }

    private fun restoreFollowReadingPromptAfterPlayback() {
        val playbackContext = currentPlaybackContext()
        // Read before suppression is lifted. Once the flag is cleared, the check below falls back
        // to the recorded round IDs.
        val staleState = followReadingSession?.state?.value
        isPlaybackPresentationSuppressed = false
        // Any protected-playback tracking ends here, so later events for that item are no longer
        // treated as protected.
        clearPlaybackProtectionTracking()
        if (staleState != null && !isFollowReadingStateSuppressedByPlayback(staleState)) {
            logScenarioPracticeDecision(
                stage = "follow_reading_restore",
                result = "skipped",
                reasonCode = "follow_reading_restore_skipped_state_changed",
                resultCategory = "skipped",
                decision = "block",
                context = playbackContext,
                exercise = _presentation.value.currentExercise,
                roundID = staleState.currentRoundID,
            )
        } else {
            logScenarioPracticeDecision(
                stage = "follow_reading_restore",
                result = "skipped",
                reasonCode = "follow_reading_restore_skipped_state_changed",
                resultCategory = "skipped",
                decision = "block",
                context = playbackContext,
                exercise = _presentation.value.currentExercise,
            )
        }
        // Whichever branch was logged, follow reading returns to idle with the prompt visible and
        // audio marked as not playing.
        _presentation.value = _presentation.value.copy(
            isCurrentExerciseAudioPlaying = false,
            followReadingMatchedTokenIDs = emptySet(),
            followReadingPhase = ScenarioPracticeFollowReadingPhase.Idle,
            followReadingResult = null,
            isFollowReadingListening = false,
            isFollowReadingPromptVisible = true,
            followReadingWaveformHeights = scenarioPracticeFollowReadingWaveformConfiguration.idleHeights,
        )
    }

    private fun restoreAfterProtectedPlayback() {
        // The policy set when protection began chooses between clearing tracking only and
        // restoring the whole prompt. A missing policy also gets the full restore.
        when (protectedPlaybackPresentationPolicy) {
            ScenarioPracticePlaybackPresentationPolicy.PreserveFollowReadingResult -> {
                logScenarioPracticeDecision(
                    stage = "protected_playback",
                    result = "restored",
                    reasonCode = "protected_playback_restored",
                    resultCategory = "success",
                    decision = "proceed",
                    context = currentPlaybackContext(),
                    exercise = _presentation.value.currentExercise,
                )
                clearPlaybackProtectionTracking()
            }

            ScenarioPracticePlaybackPresentationPolicy.SuppressFollowReading -> {
                restoreFollowReadingPromptAfterPlayback()
            }

            null -> {
                logScenarioPracticeDecision(
                    stage = "protected_playback",
                    result = "skipped",
                    reasonCode = "protected_playback_restore_skipped",
                    resultCategory = "skipped",
                    decision = "block",
                    context = currentPlaybackContext(),
                    exercise = _presentation.value.currentExercise,
                )
                restoreFollowReadingPromptAfterPlayback()
            }
        }
    }

    internal fun handlePlaybackEvent(event: CoordinatedAudioPlaybackEvent) {
        val request = event.request
        // Events that match neither the current exercise's prepared audio nor the protected item
        // belong to something else and are ignored.
        val isProtectedPlayback = isProtectedPlaybackRequest(request)
        val isCurrentExercisePlayback = isCurrentExercisePlaybackRequest(request)
        if (!isCurrentExercisePlayback && !isProtectedPlayback) return
        when (event) {
            is CoordinatedAudioPlaybackEvent.Started -> {
                // A feedback sound leaves the follow-reading result visible. Any other matching
                // start hides follow reading and marks exercise audio as playing.
                if (protectedPlaybackPresentationPolicy ==
                    ScenarioPracticePlaybackPresentationPolicy.PreserveFollowReadingResult
                ) {
                    _presentation.value = _presentation.value.copy(isCurrentExerciseAudioPlaying = false)
                } else {
                    beginPlaybackPresentationSuppression()
                    _presentation.value = _presentation.value.copy(isCurrentExerciseAudioPlaying = true)
                }
            }
            is CoordinatedAudioPlaybackEvent.Finished,
            is CoordinatedAudioPlaybackEvent.Stopped,
            is CoordinatedAudioPlaybackEvent.Failed,
            -> {
                // A protected match takes precedence, so its restore follows the recorded policy.
                if (isProtectedPlayback) {
                    restoreAfterProtectedPlayback()
                } else if (isCurrentExercisePlayback) {
                    restoreFollowReadingPromptAfterPlayback()
                }
            }
        }
    }

    // Ends the session like an exit, but keeps the audio cache, the cooldown job and the playback
    // observer. Going through handleFollowReadingDisappear also marks the page inactive.
    private fun showFinishDialog() {
        val playbackContext = currentPlaybackContext()
        logScenarioPracticeDecision(
            stage = "session_cleanup",
            result = "requested",
            reasonCode = "session_cleanup_requested",
            resultCategory = "cleanup",
            decision = "proceed",
            context = playbackContext,
            exercise = _presentation.value.currentExercise,
        )
        playbackContextGeneration += 1
        playbackSuppressedFollowReadingRoundIDs.clear()
        // The old context is invalidated and stopped after the generation bump, using the value
        // captured before it.
        playbackController.invalidateContext(playbackContext)
        playbackController.stopAndClear(context = playbackContext)
        playbackController.forceRestore()
        clearPlaybackProtectionTracking()
        handleFollowReadingDisappear()
        _presentation.value = _presentation.value.copy(
            isCurrentExerciseAudioPlaying = false,
            isShowingFinishDialog = true,
        )
    }

    // Both must match. Because publishing clears the path, a late event for a previous exercise's
    // file no longer matches.
    private fun isCurrentExercisePlaybackRequest(request: AudioPlaybackRequest): Boolean =
        request.itemID == _presentation.value.currentExercise?.id &&
            request.filePath == currentExerciseAudioPath

    // The file path is deliberately not compared, so the real request matches the empty-path
    // request used to prepare it.
    private fun isProtectedPlaybackRequest(request: AudioPlaybackRequest): Boolean =
        request.context == protectedPlaybackContext &&
            request.itemID == protectedPlaybackItemID

    private fun clearPlaybackProtectionTracking() {
        protectedPlaybackContext = null
        protectedPlaybackItemID = null
        protectedPlaybackPresentationPolicy = null
    }

    private fun isFollowReadingStateSuppressedByPlayback(
        state: ScenarioPracticeFollowReadingState,
    ): Boolean {
        if (isPlaybackPresentationSuppressed) return true
        // A state with no round ID is never treated as suppressed once the flag is off.
        val roundID = state.currentRoundID ?: return false
        return playbackSuppressedFollowReadingRoundIDs.contains(roundID)
    }

    private fun scheduleExerciseSwitchCooldownIfNeeded() {
        // Each switch restarts the wait, so navigation reopens a full cooldown after the latest
        // switch.
        exerciseSwitchCooldownJob?.cancel()
        // A length of zero or less reopens navigation at once.
        if (exerciseSwitchCooldownMillis <= 0) {
            isExerciseSwitchCoolingDown = false
            publishNavigationAvailability()
            return
        }
        exerciseSwitchCooldownJob = scope.launch {
            // With the default of 1500 ms, navigation stays disabled for 1.5 seconds after a
            // switch.
            exerciseSwitchCooldownSleep(exerciseSwitchCooldownMillis)
            isExerciseSwitchCoolingDown = false
            publishNavigationAvailability()
            exerciseSwitchCooldownJob = null
        }
    }

    // Touches only the three navigation flags and leaves the rest of the page as it is.
    private fun publishNavigationAvailability() {
        val availability = currentNavigationAvailability()
        _presentation.value = _presentation.value.copy(
            canGoToPrevious = availability.canGoToPrevious,
            canGoToNext = availability.canGoToNext,
            canTriggerNextAction = availability.canTriggerNextAction,
        )
    }

    // With 3 exercises, index 0 gives previous false, next true and trigger true. Index 2 gives
    // next false, but trigger stays true because it is the last exercise. An empty list gives all
    // three false.
    private fun currentNavigationAvailability(): NavigationAvailability {
        if (isExerciseSwitchCoolingDown) return NavigationAvailability.Disabled
        val canGoToNext = currentExerciseIndex + 1 < exercises.size
        return NavigationAvailability(
            canGoToPrevious = currentExerciseIndex > 0,
            canGoToNext = canGoToNext,
            canTriggerNextAction = canGoToNext || isOnLastExercise(),
        )
    }

    // The item ID is the exercise id. That is what isCurrentExercisePlaybackRequest and the
    // protection tracking compare against.
    private fun makePlaybackRequest(
        exercise: ScenarioPracticeExercise,
        filePath: String,
        context: AudioPlaybackContext = currentPlaybackContext(),
        intent: AudioPlaybackIntent,
    ): AudioPlaybackRequest {
        return AudioPlaybackRequest(
            context = context,
            itemID = exercise.id,
            orderKey = exercise.orderIndex,
            filePath = filePath,
            intent = intent,
        )
    }

    // Contexts built before and after a generation bump are compared with != elsewhere to detect
    // stale work.
    private fun currentPlaybackContext(): AudioPlaybackContext {
        return AudioPlaybackContext(
            scope = scenarioPracticeDetailPlaybackScope,
            generation = playbackContextGeneration,
        )
    }

    private fun makeFollowReadingLifecycleInstanceID(): String {
        // Scenario id and this instance's random entry ID, joined with ":detail:".
        return "$scenarioID:detail:$detailEntryID"
    }

    // False for an empty list, so an empty scenario never offers the finish action.
    private fun isOnLastExercise(): Boolean =
        exercises.isNotEmpty() && currentExerciseIndex == exercises.lastIndex

    private data class NavigationAvailability(
        val canGoToPrevious: Boolean,
        val canGoToNext: Boolean,
        val canTriggerNextAction: Boolean,
    ) {
        companion object {
            /**
             * Returned during the exercise switch cooldown.
             */
            val Disabled = NavigationAvailability(
                canGoToPrevious = false,
                canGoToNext = false,
                canTriggerNextAction = false,
            )
        }
    }
}

private const val defaultScenarioPracticeExerciseSwitchCooldownMillis = 1_500L

/**
 * Builds a field list from the context and the optional exercise, then logs it at Info level in
 * the ScenarioPractice domain. When exercise is null, the exercise-related fields receive null
 * values.
 */
private fun logScenarioPracticeDecision(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    exercise: ScenarioPracticeExercise? = null,
    roundID: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    stopReason: String? = null,
    skippedStage: String? = null,
    blockedStage: String? = null,
    deferredReason: String? = null,
) {
    val fields = mutableListOf(
        AppLogField.string("session_id", context.scope.rawValue),
        AppLogField.string("context_scope", context.scope.rawValue),
        AppLogField.string("generation", context.generation.toString()),
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("decision", decision),
        AppLogField.scenarioID(exercise?.scenarioID),
        AppLogField.string("exercise_id", exercise?.id),
        AppLogField.string("item_id", exercise?.id),
        AppLogField.contentLength("原文", exercise?.originalText),
    )
    // Optional fields are appended only when a value is given, so unused parameters add nothing to
    // the event.
    roundID?.let { fields.add(AppLogField.string("round_id", it)) }
    interruptedBy?.let { fields.add(AppLogField.string("interrupted_by", it)) }
    suppressedBy?.let { fields.add(AppLogField.string("suppressed_by", it)) }
    stopReason?.let { fields.add(AppLogField.string("stop_reason", it)) }
    skippedStage?.let { fields.add(AppLogField.string("skipped_stage", it)) }
    blockedStage?.let { fields.add(AppLogField.string("blocked_stage", it)) }
    deferredReason?.let { fields.add(AppLogField.string("deferred_reason", it)) }

    AppLogger.shared.log(
        AppLogEvent(
            AppLogDomain.ScenarioPractice,
            AppLogLevel.Info,
            "情景练习业务决策",
            "情景练习业务决策已记录",
            fields
        )
    )
}
