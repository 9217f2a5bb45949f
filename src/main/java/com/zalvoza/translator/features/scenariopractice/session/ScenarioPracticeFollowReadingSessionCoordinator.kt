/*
 * Runs follow-reading rounds for one exercise at a time on top of a recognition session service.
 * Service events arrive through a collector started at construction and pass through apply to
 * state handling or ASR handlers. Those handlers move the round from Idle to Listening on speech
 * start, to Animating on a matching final transcript, and back to Idle when the animation window
 * ends. Everything is published as one state flow, and a finished animation also emits a
 * completion event. shouldMaintainRecognition records the caller's start or stop request so an
 * Idle service is restarted, while audio ownership and an inactivity timer bound each lifecycle.
 */
package com.zalvoza.translator.features.scenariopractice.session

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.services.asr.ASRServerError
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.asr.ASRTranscriptPreview
import com.zalvoza.translator.services.asr.ASRTranscriptionFailure
import com.zalvoza.translator.services.audio.AppAudioOwnerCoordinating
import com.zalvoza.translator.services.audio.AppAudioOwnerID
import com.zalvoza.translator.services.audio.NoopAppAudioOwnerCoordinator
import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import com.zalvoza.translator.shared.audio.utils.SpeechInactivityTimer
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.text.WordTokenizer
import kotlin.collections.emptyList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Default silence limit before the session exits on its own: 300_000 ms is five minutes.
 */
const val ScenarioPracticeFollowReadingInactivityTimeoutMillis: Long = 300_000

/**
 * Maps each result to the short label written into the scoring log field.
 */
internal val ScenarioPracticeFollowReadingResult.logLabel: String
    get() = when (this) {
        ScenarioPracticeFollowReadingResult.Success -> "通过"
        ScenarioPracticeFollowReadingResult.Failure -> "未通过"
    }

/**
 * Turns a server error into five log fields, substituting a fixed placeholder label for each
 * missing optional part so every field is always present.
 */
internal val ASRServerError.logFields: List<AppLogField>
    get() = listOf(
        AppLogField.string("错误类型", type ?: "无"),
        AppLogField.string("错误码", code ?: "无"),
        AppLogField.string("错误参数", param ?: "无"),
        AppLogField.string("ASR事件ID", eventID ?: "无"),
        AppLogField.errorDetail(message),
    )

/**
 * Sends every log in this file to the shared logger under the scenario-practice domain; level
 * defaults to Info and no throttling applies unless a caller passes one.
 */
private fun logFollowReading(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
    throttle: AppLogThrottle = AppLogThrottle.None,
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.ScenarioPractice,
            level = level,
            name = name,
            message = message,
            fields = fields,
            throttle = throttle,
        ),
    )
}

/**
 * Construction has side effects: it snapshots the service's current state and launches the event
 * collector in scope, so close is needed to cancel that collector and the service. animationSleep
 * is the only wait before a completion is emitted, and sourceLanguage is passed to every service
 * start.
 */
class ScenarioPracticeFollowReadingSessionCoordinator(
    private val service: RecognitionSessionCoordinating,
    private val toastSink: AppToastSink? = null,
    private val appAudioOwnerCoordinator: AppAudioOwnerCoordinating = NoopAppAudioOwnerCoordinator(),
    private val tokenizer: WordTokenizer = WordTokenizer(),
    private val sourceLanguage: String? = "en",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    inactivityCallbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    inactivityTimeoutMillis: Long = ScenarioPracticeFollowReadingInactivityTimeoutMillis,
    inactivitySleep: suspend (Long) -> Unit = { delay(it) },
    private val animationDurationMillis: Long = 3_000,
    private val animationSleep: suspend (Long) -> Unit = { delay(it) }
) : ScenarioPracticeFollowReadingSessionCoordinating {

    // Seeded with the service's state at construction so recognitionState is meaningful before the
    // first StateChanged event arrives.
    private val mutableState = MutableStateFlow(
        ScenarioPracticeFollowReadingState(
            recognitionState = service.state.value
        )
    )
    override val state: StateFlow<ScenarioPracticeFollowReadingState> = mutableState.asStateFlow()

    // No replay: with extraBufferCapacity 1, one completion can wait for a slow collector before
    // emit suspends, and a completion emitted while nobody collects is dropped.
    private val mutableResultPresentationCompletions =
        MutableSharedFlow<ScenarioPracticeFollowReadingResultPresentationCompletion>(
            extraBufferCapacity = 1
        )
    override val resultPresentationCompletions:
        SharedFlow<ScenarioPracticeFollowReadingResultPresentationCompletion> =
        mutableResultPresentationCompletions.asSharedFlow()

    private var currentExercise: ScenarioPracticeExercise? = null
    // Pairs of tokenizer ID and normalized text for the decoratable tokens of the exercise's
    // original text; scoring compares transcripts against these keys.
    private var comparableSourceTokens: List<Pair<Int, String>> = emptyList()
    // The subset of those keys that contain a hyphen, handed to the equivalence resolver when
    // matching transcripts.
    private var sourceHyphenatedKeys: Set<String> = emptySet()
    // True between startRecognition and stopRecognition or an inactivity exit; while true, an Idle
    // service is started again.
    private var shouldMaintainRecognition = false
    // Non-null only while a restart launched by scheduleStartIfNeeded is still running, which
    // keeps a second one from being launched.
    private var pendingStartJob: Job? = null
    // The wait that follows a final transcript; it is cancelled whenever the round is interrupted
    // or recognition stops.
    private var animationJob: Job? = null
    private val inactivityTimer = SpeechInactivityTimer(
        scope = scope,
        timeoutMillis = inactivityTimeoutMillis,
        callbackDispatcher = inactivityCallbackDispatcher,
        sleep = inactivitySleep
    )
    // Every service event goes through apply inside scope until close cancels this job.
    private var eventCollectionJob: Job? = scope.launch {
        service.events.collect(::apply)
    }

    // stopRecognition runs first so the maintain flag is cleared and ownership released before the
    // collector and the service are cancelled; after this no further events reach apply.
    override fun close() {
        stopRecognition()
        eventCollectionJob?.cancel()
        eventCollectionJob = null
        service.cancel()
    }

    // Clears only the timeout flag; phase, round and recognition state are left as they are.
    override fun resetTransientExitState() {
        mutableState.value = mutableState.value.copy(didReachInactivityTimeout = false)
    }

    // Rebuilds the comparison keys from the new exercise (null gives no keys), clears both
    // transcript texts and ends any round in progress; it neither starts nor stops recognition.
    override fun updateCurrentExercise(exercise: ScenarioPracticeExercise?) {
        currentExercise = exercise
        comparableSourceTokens = tokenizer.tokenize(exercise?.originalText.orEmpty())
            .filter { it.isDecoratable }
            .map { token -> token.id to ScenarioPracticeFollowReadingTextNormalizer.normalizeText(token.text) }
        sourceHyphenatedKeys = comparableSourceTokens
            .map { (_, key) -> key }
            .filter { key -> key.contains("-") }
            .toSet()
        mutableState.value = mutableState.value.copy(
            currentExerciseID = exercise?.id,
            latestPreviewTranscriptText = null,
            latestFinalTranscriptText = null
        )
        clearRoundPresentation()
    }

    // Sets the maintain flag first so later Idle transitions restart the service, and drops any
    // queued restart so only this call performs the start. With no exercise set, it logs and then
    // returns without starting.
    override suspend fun startRecognition() {
        shouldMaintainRecognition = true
        mutableState.value = mutableState.value.copy(didReachInactivityTimeout = false)
        cancelPendingStart()
        logFollowReading(
            name = "跟读识别开始请求",
            message = "情景练习跟读识别开始请求",
            fields = currentExerciseLogFields()
        )
        startRecognitionIfNeeded()
    }

    // Clears the maintain flag first so the Idle event that follows the stop does not schedule a
    // restart.
    override fun stopRecognition() {
        shouldMaintainRecognition = false
        cancelPendingStart()
        logFollowReading(
            name = "跟读识别停止请求",
            message = "情景练习跟读识别停止请求",
            fields = currentExerciseLogFields()
        )
        stopRecognitionForCurrentLifecycle()
    }

    // Ends the current round without stopping recognition; in the Idle phase nothing happens. The
    // inactivity exit is scheduled again only while the stored state is Running.
    override fun interruptCurrentRoundForPlayback() {
        when (mutableState.value.phase) {
            ScenarioPracticeFollowReadingPhase.Listening,
            ScenarioPracticeFollowReadingPhase.Animating -> {
                animationJob?.cancel()
                clearRoundPresentation()
                if (mutableState.value.recognitionState is RecognitionSessionState.Running) {
                    scheduleInactivityExit()
                }
            }

            ScenarioPracticeFollowReadingPhase.Idle -> Unit
        }
    }

    // Tears down everything tied to one recognition lifecycle; service.stop is called only while
    // Starting or Running, but ownership is released in every state.
    private fun stopRecognitionForCurrentLifecycle() {
        animationJob?.cancel()
        inactivityTimer.cancel()
        clearRoundPresentation()
        when (mutableState.value.recognitionState) {
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running -> service.stop()

            RecognitionSessionState.Idle,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed -> Unit
        }
        appAudioOwnerCoordinator.releaseOwnership(ownerID)
    }

    // Passed to requestOwnership as its callback; unlike stopRecognition it leaves
    // shouldMaintainRecognition set and writes no stop-request log.
    private fun forceStopRecognitionForOwnerHandoff() {
        cancelPendingStart()
        stopRecognitionForCurrentLifecycle()
    }

    // Only Idle and Failed services are started; Starting, Running and Cleaning are left alone, so
    // a second call while a start is underway does nothing.
    private suspend fun startRecognitionIfNeeded() {
        if (!shouldMaintainRecognition || currentExercise == null) {
            return
        }
        when (mutableState.value.recognitionState) {
            RecognitionSessionState.Idle, is RecognitionSessionState.Failed -> {
                mutableState.value = mutableState.value.copy(didReachInactivityTimeout = false)
                // Ownership is requested before start so the handoff callback is registered for
                // the whole attempt.
                appAudioOwnerCoordinator.requestOwnership(ownerID) {
                    forceStopRecognitionForOwnerHandoff()
                }
                try {
                    service.start(sourceLanguage = sourceLanguage)
                    // Copies the service's state right away instead of waiting for the
                    // StateChanged event.
                    mutableState.value = mutableState.value.copy(recognitionState = service.state.value)
                } catch (error: CancellationException) {
                    releaseAppAudioOwnershipIfNeeded()
                    throw error
                } catch (error: Throwable) {
                    logFollowReading(
                        name = "跟读识别错误",
                        message = "情景练习跟读识别错误",
                        fields = AppLogField.errorSummary(error),
                        level = AppLogLevel.Error
                    )
                    showErrorMessage(serviceUnavailableMessage)
                    releaseAppAudioOwnershipIfNeeded()
                }
            }

            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running,
            is RecognitionSessionState.Cleaning -> Unit
        }
    }

    // Queues a start only when recognition should be maintained, none is pending and the stored
    // state is exactly Idle; Failed is not restarted from here.
    private fun scheduleStartIfNeeded() {
        if (!shouldMaintainRecognition || pendingStartJob != null) {
            return
        }
        if (mutableState.value.recognitionState != RecognitionSessionState.Idle) {
            return
        }
        // If the coroutine already finished inside launch, as an immediate dispatcher allows, its
        // finally ran before this assignment. takeIf then stores null instead of a completed Job
        // that would block every later restart.
        pendingStartJob = scope.launch {
            try {
                startRecognitionIfNeeded()
            } finally {
                pendingStartJob = null
            }
        }.takeIf { it.isActive }
    }

    private fun cancelPendingStart() {
        pendingStartJob?.cancel()
        pendingStartJob = null
    }

    // Stores the new recognition state before reacting, so releaseAppAudioOwnershipIfNeeded and
    // later handlers read the state just reported.
    private fun apply(event: RecognitionSessionEvent) {
        when (event) {
            is RecognitionSessionEvent.StateChanged -> {
                mutableState.value = mutableState.value.copy(recognitionState = event.state)
                applyRecognitionState(event.state)
            }

            is RecognitionSessionEvent.AsrEvent -> applyAsrEvent(event.event)
        }
    }

    // Connection changes, speech activity, speech stop and session finish are ignored; round
    // progress comes only from speech start, transcripts and failures.
    private fun applyAsrEvent(event: ASRServiceEvent) {
        when (event) {
            is ASRServiceEvent.ConnectionStateChanged -> Unit
            is ASRServiceEvent.SpeechStarted -> handleSpeechStarted(event.itemID)
            is ASRServiceEvent.TranscriptPreviewUpdated -> handleTranscriptPreview(event.transcript)
            is ASRServiceEvent.TranscriptFinalized -> handleFinalTranscript(event.transcript)
            is ASRServiceEvent.TranscriptionFailed -> handleTranscriptionFailure(event.failure)
            is ASRServiceEvent.Error -> showErrorToast(event.error)
            is ASRServiceEvent.AudioSpectrumUpdated -> applyAudioSpectrum(event.spectrum)
            is ASRServiceEvent.SpeechActivityChanged,
            is ASRServiceEvent.SpeechStopped,
            ASRServiceEvent.SessionFinished -> Unit
        }
    }

    // Running schedules the inactivity exit. Idle, Cleaning and Failed end the round; ownership is
    // kept through Cleaning and released on Idle or Failed, and only Idle leads to an automatic
    // restart.
    private fun applyRecognitionState(recognitionState: RecognitionSessionState) {
        when (recognitionState) {
            is RecognitionSessionState.Running -> scheduleInactivityExit()
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed -> {
                animationJob?.cancel()
                inactivityTimer.cancel()
                clearRoundPresentation()
                if (recognitionState !is RecognitionSessionState.Cleaning) {
                    releaseAppAudioOwnershipIfNeeded()
                }
                if (recognitionState == RecognitionSessionState.Idle) {
                    scheduleStartIfNeeded()
                }
            }
            is RecognitionSessionState.Starting -> Unit
        }
    }

    // Opens a round keyed by the ASR item ID. A speech start while Listening is ignored, so the
    // first item keeps the round and transcripts for other items are dropped; during Animating the
    // pending result is abandoned and never emitted.
    private fun handleSpeechStarted(itemID: String) {
        if (currentExercise == null) {
            return
        }
        when (mutableState.value.phase) {
            ScenarioPracticeFollowReadingPhase.Listening -> Unit

            ScenarioPracticeFollowReadingPhase.Animating,
            ScenarioPracticeFollowReadingPhase.Idle -> {
                if (mutableState.value.phase == ScenarioPracticeFollowReadingPhase.Animating) {
                    animationJob?.cancel()
                    clearRoundPresentation()
                }
                mutableState.value = mutableState.value.copy(
                    phase = ScenarioPracticeFollowReadingPhase.Listening,
                    currentRoundID = itemID,
                    latestPreviewTranscriptText = null,
                    latestFinalTranscriptText = null,
                    matchedSourceTokenIDs = emptySet(),
                    result = null,
                    audioSpectrum = AudioSpectrumSnapshot.idle
                )
                logFollowReading(
                    name = "跟读语音开始",
                    message = "情景练习跟读语音开始",
                    fields = currentExerciseLogFields() + AppLogField.asrItemID(itemID)
                )
                scheduleInactivityExit()
            }
        }
    }

    private fun handleTranscriptPreview(transcript: ASRTranscriptPreview) {
        val state = mutableState.value
        // A preview counts only while Listening, for the exercise the state was built for and for
        // the round's item ID; anything else is stale and dropped.
        if (state.phase != ScenarioPracticeFollowReadingPhase.Listening ||
            state.currentExerciseID != currentExercise?.id ||
            transcript.itemID != state.currentRoundID
        ) {
            return
        }
        val normalized = ScenarioPracticeFollowReadingTextNormalizer.normalizeText(transcript.text)
        // Previews update the matched token IDs but never set a result or leave Listening.
        mutableState.value = state.copy(
            latestPreviewTranscriptText = normalized,
            matchedSourceTokenIDs = evaluate(normalized).matchedSourceTokenIDs
        )
        // Throttled per item ID with a 1_000 ms interval.
        logFollowReading(
            name = "跟读预览更新",
            message = "情景练习跟读预览已更新",
            fields = currentExerciseLogFields() + listOf(
                AppLogField.asrItemID(transcript.itemID),
                AppLogField.contentLength("预览转写", transcript.text),
                AppLogField.count("匹配词数", mutableState.value.matchedSourceTokenIDs.size)
            ),
            throttle = AppLogThrottle.PerKey(
                key = "scenario.follow.preview.${transcript.itemID}",
                intervalMillis = 1_000
            )
        )
    }

    private fun handleFinalTranscript(transcript: ASRTranscriptFinal) {
        val state = mutableState.value
        // The same staleness checks as previews, so a late final for an older item or exercise
        // cannot score the current round.
        if (state.phase != ScenarioPracticeFollowReadingPhase.Listening ||
            state.currentExerciseID != currentExercise?.id ||
            transcript.itemID != state.currentRoundID
        ) {
            return
        }
        val normalized = ScenarioPracticeFollowReadingTextNormalizer.normalizeText(transcript.text)
        val evaluation = evaluate(normalized)
        // Freezes the round in Animating with the score; currentRoundID stays set so the animation
        // job can check it later.
        mutableState.value = state.copy(
            phase = ScenarioPracticeFollowReadingPhase.Animating,
            latestFinalTranscriptText = normalized,
            matchedSourceTokenIDs = evaluation.matchedSourceTokenIDs,
            result = evaluation.result,
            audioSpectrum = AudioSpectrumSnapshot.idle
        )
        logFollowReading(
            name = "跟读评分完成",
            message = "情景练习跟读评分完成",
            fields = currentExerciseLogFields() + listOf(
                AppLogField.asrItemID(transcript.itemID),
                AppLogField.contentLength("最终转写", transcript.text),
                AppLogField.count("匹配词数", evaluation.matchedSourceTokenIDs.size),
                AppLogField.string("评分结果", evaluation.result.logLabel)
            )
        )
        startAnimationWindow(currentExercise?.id, transcript.itemID)
    }

    // The spectrum is shown only while Listening; in any other phase it is forced back to idle.
    private fun applyAudioSpectrum(spectrum: AudioSpectrumSnapshot) {
        mutableState.value = when (mutableState.value.phase) {
            ScenarioPracticeFollowReadingPhase.Listening ->
                mutableState.value.copy(audioSpectrum = spectrum)

            ScenarioPracticeFollowReadingPhase.Animating,
            ScenarioPracticeFollowReadingPhase.Idle ->
                mutableState.value.copy(audioSpectrum = AudioSpectrumSnapshot.idle)
        }
    }

    private fun handleTranscriptionFailure(failure: ASRTranscriptionFailure) {
        val state = mutableState.value
        if (state.phase != ScenarioPracticeFollowReadingPhase.Listening ||
            state.currentExerciseID != currentExercise?.id ||
            failure.itemID != state.currentRoundID
        ) {
            return
        }
        // A failed transcription ends the round without a result, so no completion is emitted for
        // it.
        clearRoundPresentation()
        logFollowReading(
            name = "跟读转写失败",
            message = "情景练习跟读转写失败",
            fields = currentExerciseLogFields() + listOf(AppLogField.asrItemID(failure.itemID)) + failure.error.logFields,
            level = AppLogLevel.Warning
        )
        if (mutableState.value.recognitionState is RecognitionSessionState.Running) {
            scheduleInactivityExit()
        }
    }

    // Matching is by key, not position: if the source keys are the, cat, the and matchKeys holds
    // the and cat, all three IDs match and the result is Success. An exercise with no comparable
    // tokens always scores Success, because all on an empty list is true.
    private fun evaluate(transcriptText: String): Evaluation {
        val transcriptTokenTexts = tokenizer.tokenize(transcriptText)
            .filter { it.isDecoratable }
            .map { it.text }
        // The resolver receives the token texts of the already normalized transcript plus the
        // source's hyphenated keys, and its result is used for membership tests.
        val matchKeys = ScenarioPracticeFollowReadingTokenEquivalenceResolver
            .expandAndCollapse(
            tokens = transcriptTokenTexts,
            matchingHyphenatedKeys = sourceHyphenatedKeys
        )
        val matchedSourceTokenIDs = comparableSourceTokens
            .filter { (_, key) -> key in matchKeys }
            .map { (tokenID, _) -> tokenID }
            .toSet()
        // The round only succeeds when every comparable source token was matched.
        val result = if (comparableSourceTokens.all { (tokenID, _) -> tokenID in matchedSourceTokenIDs }) {
            ScenarioPracticeFollowReadingResult.Success
        } else {
            ScenarioPracticeFollowReadingResult.Failure
        }
        return Evaluation(matchedSourceTokenIDs, result)
    }

    // A null exercise ends the round at once. Otherwise, after the delay (3_000 ms by default),
    // the completion is emitted only if the state is still Animating for the same exercise and
    // round. A newer round, a stop or an exercise change makes the job return silently.
    private fun startAnimationWindow(exerciseID: String?, roundID: String) {
        animationJob?.cancel()
        if (exerciseID == null) {
            clearRoundPresentation()
            return
        }
        animationJob = scope.launch {
            animationSleep(animationDurationMillis)
            val state = mutableState.value
            if (state.phase != ScenarioPracticeFollowReadingPhase.Animating ||
                state.currentExerciseID != exerciseID ||
                state.currentRoundID != roundID
            ) {
                return@launch
            }
            val result = state.result ?: return@launch
            // State is reset to Idle before emitting, so collectors see the round already closed
            // when the completion arrives.
            clearRoundPresentation()
            animationJob = null
            // This can suspend when a collector has not yet taken the previous completion, since
            // the buffer holds one.
            mutableResultPresentationCompletions.emit(
                ScenarioPracticeFollowReadingResultPresentationCompletion(
                    exerciseID = exerciseID,
                    roundID = roundID,
                    result = result
                )
            )
        }
    }

    // When the timer fires it sets the flag and calls stopRecognition, which clears
    // shouldMaintainRecognition, so no automatic restart follows. The flag stays true until
    // resetTransientExitState or the next start clears it.
    private fun scheduleInactivityExit() {
        inactivityTimer.schedule {
            mutableState.value = mutableState.value.copy(didReachInactivityTimeout = true)
            logFollowReading(
                name = "跟读静音退出",
                message = "情景练习跟读因静音超时退出",
                fields = currentExerciseLogFields()
            )
            stopRecognition()
        }
    }

    // Resets only round fields; the exercise ID, both transcript texts, recognition state and the
    // timeout flag survive, so the last transcript stays readable after a round ends.
    private fun clearRoundPresentation() {
        mutableState.value = mutableState.value.copy(
            phase = ScenarioPracticeFollowReadingPhase.Idle,
            currentRoundID = null,
            matchedSourceTokenIDs = emptySet(),
            result = null,
            audioSpectrum = AudioSpectrumSnapshot.idle
        )
    }

    // Every server error gets the same generic message; the details go only to the log.
    private fun showErrorToast(error: ASRServerError) {
        logFollowReading(
            name = "跟读ASR错误",
            message = "情景练习跟读ASR错误",
            fields = error.logFields,
            level = AppLogLevel.Error
        )
        showErrorMessage(serviceUnavailableMessage)
    }

    // Does nothing when no toast sink was supplied.
    private fun showErrorMessage(message: String) {
        toastSink?.show(
            AppToastModel(
                message = message,
                style = AppToastStyle.Error,
                AppToastAccessory.None,
                AppToastDurations.Standard
            )
        )
    }

    // Keeps ownership while the stored state is Starting or Running and releases it in every other
    // state.
    private fun releaseAppAudioOwnershipIfNeeded() {
        when (mutableState.value.recognitionState) {
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running -> Unit

            RecognitionSessionState.Idle,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed ->
                appAudioOwnerCoordinator.releaseOwnership(ownerID)
        }
    }

    // When no exercise is set, null values are passed to the field builders.
    private fun currentExerciseLogFields(): List<AppLogField> =
        listOf(
            AppLogField.scenarioID(currentExercise?.scenarioID),
            AppLogField.string("练习ID", currentExercise?.id),
            AppLogField.contentLength("原文", currentExercise?.originalText)
        )

    private data class Evaluation(
        val matchedSourceTokenIDs: Set<Int>,
        val result: ScenarioPracticeFollowReadingResult
    )

    companion object {
        // Shared by every instance, so all coordinators request and release the same audio owner.
        private val ownerID = AppAudioOwnerID("scenarioPractice")
        const val serviceUnavailableMessage: String = "服务异常"

        fun getOwnerID(): AppAudioOwnerID = ownerID
    }
}
