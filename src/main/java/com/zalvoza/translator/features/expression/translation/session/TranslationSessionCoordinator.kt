package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryDeletionWorkflow
import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionCoordinator
import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionCoordinatorAdapter
import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionPlaybackState
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageConfiguration
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageResolver
import com.zalvoza.translator.features.expression.translation.language.TranslationResolvedRoute
import com.zalvoza.translator.features.expression.translation.persistence.NoopTranslationHistoryStore
import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryStore
import com.zalvoza.translator.features.expression.translation.persistence.logTranslationHistoryIssue
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.audio.AppAudioOwnerCoordinating
import com.zalvoza.translator.services.audio.AppAudioOwnerID
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackContextScope
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating
import com.zalvoza.translator.services.audio.NoopAppAudioOwnerCoordinator
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationServiceProtocol
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionServiceProtocol
import com.zalvoza.translator.services.mt.MTServiceProtocol
import com.zalvoza.translator.services.mt.MTTranslation
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.services.tts.TTSRequest
import com.zalvoza.translator.services.tts.TTSServiceProtocol
import com.zalvoza.translator.services.tts.TTSSynthesis
import com.zalvoza.translator.shared.audio.utils.SpeechInactivityTimer
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import com.zalvoza.translator.shared.observability.ProcessingDurationEvent
import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileRemover
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel

/**
 * The defaults let the coordinator run without persistence, audio-ownership arbitration or
 * analytics. The scope must outlive the session, because every processing job, every TTS job and
 * the error-forwarding collector are launched in it.
 */
class TranslationSessionCoordinator(
    private val service: RecognitionSessionCoordinating,
    internal val languageDetectionService: AliMTLanguageDetectionServiceProtocol,
    internal val mtService: MTServiceProtocol,
    internal val moderationService: ContentModerationServiceProtocol,
    private val ttsService: TTSServiceProtocol,
    private val audioPlaybackCoordinator: AudioPlaybackCoordinating,
    private val historyStore: TranslationHistoryStore = NoopTranslationHistoryStore(),
    fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    initialSegments: List<TranslationSegment> = emptyList(),
    speechInactivityTimeoutMillis: Long = SpeechInactivityTimer.DefaultTimeoutMillis,
    speechInactivitySleep: suspend (Long) -> Unit = { delay(it) },
    private val appAudioOwnerCoordinator: AppAudioOwnerCoordinating = NoopAppAudioOwnerCoordinator(),
    private val scope: CoroutineScope,
    analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
    deviceSerialNumberProvider: () -> String = ::defaultDeviceSerialNumberProvider,
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
    private val createdAtProvider: () -> Instant = { Instant.now() },
    private val logProcessingDurationEvent: (AppLogEvent) -> Unit = { AppLogger.shared.log(it) },
) : TranslationSessionCoordinating {
    // Seeded from the recognition service's current state. initialSegments enter the list
    // unchanged, so their orderIndex values determine where appendSegment continues numbering.
    private val mutableState = MutableStateFlow(
        makeInitialState(
            service.state.value,
            isSpeechActive = false,
            segments = initialSegments,
        ),
    )
    override val state: StateFlow<TranslationSessionState> = mutableState.asStateFlow()
    // extraBufferCapacity of 16 lets presentError's tryEmit succeed without suspending. When 16
    // messages are already waiting for a slow collector, a new one is dropped, although
    // statusMessage still updates.
    internal val mutableErrorMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val errorMessageFlow: SharedFlow<String> = mutableErrorMessages.asSharedFlow()

    // Tells the shared deletion workflow how to handle translation segments: the store calls, the
    // id key, that a segment counts as playing only in the Playing state, and that its only audio
    // file is the playable audio path, with no file when that is absent.
    private val historyDeletionWorkflow = ExpressionHistoryDeletionWorkflow<TranslationSegment, TranslationHistoryStore, String>(
        deleteItemInStore = { store, id -> store.deleteSegment(id) },
        deleteAllInStore = { store -> store.deleteAllSegments() },
        itemID = { it.id },
        isItemPlaying = { it.playbackState == TranslationPlaybackState.Playing },
        itemAudioPaths = { listOfNotNull(it.playableAudio?.path) },
    )
    // Removes the audio files of deleted segments, and reports any removal failure to
    // logTranslationHistoryIssue with this message.
    private val audioFileRemover = PersistenceAudioFileRemover(
        fileManager = fileManager,
        log = ::logTranslationHistoryIssue,
        removeFileFailureMessage = { description -> "Failed to remove translation audio file: $description" },
    )
    // The configuration from the latest startRecognition. appendSegmentAndStartTranslation reads
    // it once per segment, so a later change does not affect segments that are already in flight.
    private var activeLanguageConfiguration: TranslationLanguageConfiguration = TranslationLanguageConfiguration.defaultBilingual
    // Starts at 0 and is incremented on every stop and owner handoff. It is paired with the fixed
    // translation scope in currentPlaybackContext.
    private var playbackContextGeneration = 0L
    // Maps a segment id to the job currently working on it. The pipeline job is stored first, and
    // applyTranslationSuccess replaces it with the TTS job under the same id.
    private val processingJobs = mutableMapOf<String, Job>()
    // Playback trace ids from syntheses that supplied one, returned to the shared coordinator
    // through playbackTraceIDForItemID.
    private val playbackTraceIDByItemID = mutableMapOf<String, String>()
    // Per-segment stage timings. An entry is created when a transcript arrives and removed by
    // emitProcessingDuration.
    private val processingDurationContexts = mutableMapOf<String, TranslationProcessingDurationContext>()
    // The analytics tracker, serial-number provider, inactivity timeout and sleep function are
    // passed only to this shared coordinator, with mode id "translation"; this class never reads
    // them itself.
    private val expressionSessionCoordinator = run {
        val coordinator: ExpressionSessionCoordinator<TranslationSegment> = ExpressionSessionCoordinator(
            service = service,
            audioPlaybackCoordinator = audioPlaybackCoordinator,
            adapter = makeExpressionSessionCoordinatorAdapter(),
            scope = scope,
            analyticsTracker = analyticsTracker,
            deviceSerialNumberProvider = deviceSerialNumberProvider,
            analyticsModeID = "translation",
            speechInactivityTimeoutMillis = speechInactivityTimeoutMillis,
            speechInactivitySleep = speechInactivitySleep,
        )
        coordinator
    }

    init {
        // Routes the shared coordinator's errors through presentError, so they update
        // statusMessage and reach errorMessageFlow just like this class's own errors. The
        // collector runs for as long as scope does.
        scope.launch {
            expressionSessionCoordinator.errorMessageFlow.collect { message ->
                presentError(message)
            }
        }
    }

    // Only Running counts; a session that is still Starting returns false.
    override fun isRunning(): Boolean = state.value.recognitionState is RecognitionSessionState.Running

    override fun isPlaybackAvailable(): Boolean = expressionSessionCoordinator.isPlaybackAvailable

    override suspend fun startRecognition(configuration: TranslationLanguageConfiguration) {
        // A start proceeds only from Idle or Failed. During Starting, Running or Cleaning the call
        // returns without touching the configuration or audio ownership.
        when (state.value.recognitionState) {
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Failed,
            -> Unit

            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running,
            is RecognitionSessionState.Cleaning,
            -> return
        }

        // Stored before recognition begins, so transcripts finalized in this session are
        // translated with it.
        activeLanguageConfiguration = configuration
        // Ownership is requested before recognition starts. The callback passed here is
        // forceStopRecognitionForOwnerHandoff, which stops recognition and gives ownership back.
        appAudioOwnerCoordinator.requestOwnership(
            translationOwnerID,
            releaseCurrentOwner = {
                forceStopRecognitionForOwnerHandoff()
            },
        )
        // TranslationLanguageResolver derives the ASR source language from the configuration.
        expressionSessionCoordinator.startRecognition(
            TranslationLanguageResolver.asrSourceLanguage(configuration),
        )
        // If the start ended in Idle, Cleaning or Failed, the ownership claimed above is released
        // again.
        releaseAppAudioOwnershipIfStartDidNotRemainActive()
    }

    override fun stopRecognition() {
        expressionSessionCoordinator.stopRecognition()
        // Incremented after the stop, so playback contexts built from here on carry a newer
        // generation than those captured during the session.
        playbackContextGeneration += 1
        appAudioOwnerCoordinator.releaseOwnership(translationOwnerID)
    }

    override fun dismissInactivityNotice() {
        expressionSessionCoordinator.dismissInactivityNotice()
    }

    // A null id does nothing.
    override fun playAudio(forItemID: String?) {
        expressionSessionCoordinator.playAudio(forItemID ?: return)
    }

    override fun stopPlayback() {
        expressionSessionCoordinator.stopPlayback()
    }

    override suspend fun deleteSegment(id: String): Boolean =
        expressionSessionCoordinator.deleteItem(
            id = id,
            workflow = historyDeletionWorkflow,
            store = historyStore,
            audioFileRemover = audioFileRemover,
        )

    override suspend fun deleteAllHistory(): Boolean =
        expressionSessionCoordinator.deleteAllHistory(
            workflow = historyDeletionWorkflow,
            store = historyStore,
            audioFileRemover = audioFileRemover,
        )

    // Suspends until the shared coordinator reports that the history writes queued through
    // enqueueHistoryUpsert have finished.
    suspend fun awaitHistoryPersistenceCompletion() {
        expressionSessionCoordinator.awaitHistoryPersistenceCompletion()
    }

    // Processing segments are first marked interrupted, which also emits their interrupted
    // durations, and that state is queued for persistence. Then every job still in processingJobs
    // is cancelled and the map is emptied. The shared coordinator is cancelled last.
    override fun cancel() {
        val interrupted = interruptProcessingSegments()
        expressionSessionCoordinator.enqueueHistoryUpsert(interrupted)
        processingJobs.values.forEach { job -> job.cancel() }
        processingJobs.clear()
        expressionSessionCoordinator.cancel()
    }

    // Performs the same teardown as stopRecognition, preceded by a lifecycle log entry. The
    // context is read before the generation is incremented, so the log records the generation that
    // is being stopped.
    private fun forceStopRecognitionForOwnerHandoff() {
        logTranslationSessionLifecycle(
            stage = "session_cleanup",
            result = "requested",
            reasonCode = "session_interrupted_owner_handoff",
            resultCategory = "interrupted",
            decision = "proceed",
            context = currentPlaybackContext(),
            interruptedBy = "owner_handoff",
            stopReason = "system_event",
        )
        expressionSessionCoordinator.stopRecognition()
        playbackContextGeneration += 1
        appAudioOwnerCoordinator.releaseOwnership(translationOwnerID)
    }

    // Starting and Running keep ownership. Any other state means the start did not take hold, so
    // ownership is released.
    private fun releaseAppAudioOwnershipIfStartDidNotRemainActive() {
        when (state.value.recognitionState) {
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running,
            -> Unit

            RecognitionSessionState.Idle,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed,
            -> appAudioOwnerCoordinator.releaseOwnership(translationOwnerID)
        }
    }

    // Each setter rewrites one field of TranslationSessionState through updateState, and each item
    // callback looks a segment up by id. Some callbacks have fallback results.
    // audioOrderKeyForItemID returns 0 for an unknown id. audioPathForItemID returns null when the
    // id is unknown or the segment has no audio. persistItems skips empty lists. removeAllItems
    // cancels every job and records interrupted durations before clearing the list.
    private fun makeExpressionSessionCoordinatorAdapter(): ExpressionSessionCoordinatorAdapter<TranslationSegment> =
        ExpressionSessionCoordinatorAdapter(
            inactivityNoticeMessage = inactivityTimeoutMessage,
            getRecognitionState = { state.value.recognitionState },
            getIsSpeechActive = { state.value.isSpeechActive },
            setRecognitionState = { recognitionState -> updateState { it.copy(recognitionState = recognitionState) } },
            setCurrentTranscript = { transcript -> updateState { it.copy(currentTranscript = transcript) } },
            setAudioSpectrum = { spectrum -> updateState { it.copy(audioSpectrum = spectrum) } },
            setInactivityNotice = { notice -> updateState { it.copy(inactivityNoticeMessage = notice) } },
            setIsSpeechActive = { isSpeechActive -> updateState { it.copy(isSpeechActive = isSpeechActive) } },
            setStatusMessage = { statusMessage -> updateState { it.copy(statusMessage = statusMessage) } },
            applyPreviewMetadata = { source -> updateState { it.copy(detectedLanguage = source.language) } },
            clearModeSpecificEphemeralState = { updateState { it.copy(detectedLanguage = null) } },
            playbackContext = ::currentPlaybackContext,
            currentItems = { state.value.segments },
            removeItem = { segmentId ->
                processingJobs.remove(segmentId)?.cancel()
                val interrupted = state.value.segments.firstOrNull { it.id == segmentId }
                if (interrupted != null) {
                    // Only segments in a Processing or Interrupted phase produce an event, and
                    // only once, because emitting removes their timing context.
                    emitInterruptedProcessingDuration(interrupted)
                }
                updateState { current -> current.copy(segments = current.segments.filterNot { it.id == segmentId }) }
            },
            removeAllItems = {
                processingJobs.values.forEach { job -> job.cancel() }
                processingJobs.clear()
                state.value.segments.forEach { segment ->
                    emitInterruptedProcessingDuration(segment)
                }
                updateState { current -> current.copy(segments = emptyList()) }
            },
            interruptProcessingItems = ::interruptProcessingSegments,
            audioOrderKeyForItemID = { segmentId -> state.value.segments.firstOrNull { it.id == segmentId }?.orderIndex ?: 0 },
            audioPathForItemID = { segmentId -> state.value.segments.firstOrNull { it.id == segmentId }?.playableAudio?.path },
            playbackTraceIDForItemID = { segmentId -> playbackTraceIDByItemID[segmentId] },
            setPlaybackStateForItemAudio = ::setPlaybackStateForItemAudio,
            persistItems = { segments -> if (segments.isNotEmpty()) historyStore.upsertSegments(segments) },
            handlePersistenceFailure = { throwable -> logTranslationHistoryIssue("Failed to save translation history: ${throwable.message ?: throwable}") },
            handleFinalTranscript = { transcript -> appendSegmentAndStartTranslation(transcript) },
        )

    // Called for each final transcript. The timing context is registered before the segment
    // exists, so the downstream duration is measured from this point. The segment starts with
    // source language "und" and placeholder display languages until a route is resolved.
    private fun appendSegmentAndStartTranslation(transcript: ASRTranscriptFinal) {
        val id = idProvider()
        processingDurationContexts[id] = TranslationProcessingDurationContext(
            asrItemID = transcript.itemID,
            asrSpeechDurationMillis = asrSpeechDurationMillis(transcript),
            downstreamStartedAtNanos = System.nanoTime(),
        )
        // Captured once, so the placeholders and the pipeline use the same configuration even if
        // startRecognition replaces it meanwhile.
        val configuration = activeLanguageConfiguration
        // The first value is the display source and the second the display target. The second also
        // serves as the provisional target language.
        val placeholderLanguages = placeholderLanguages(configuration)
        val segment = appendSegment { orderIndex ->
            TranslationSegment(
                id = id,
                orderIndex = orderIndex,
                sourceText = transcript.text,
                sourceLanguage = "und",
                targetLanguage = placeholderLanguages.second,
                displaySourceLanguage = placeholderLanguages.first,
                displayTargetLanguage = placeholderLanguages.second,
                languageDisplayStyle = languageDisplayStyle(configuration),
                phase = TranslationSegmentPhase.Processing(TranslationSegmentProcessing.AwaitingMT),
                playbackState = TranslationPlaybackState.Idle,
                createdAt = createdAtProvider(),
            )
        }
        // Registered at its orderIndex before translation finishes. applyTTSSuccess later enqueues
        // it, and the failure, unsupported and blocked paths discard it.
        expressionSessionCoordinator.registerAutomaticPlayback(
            forItemID = segment.id,
            orderKey = segment.orderIndex,
        )
        // Persisted immediately in its Processing state.
        expressionSessionCoordinator.enqueueHistoryUpsert(listOf(segment))

        // Stored under the segment id so removeItem, interruptProcessingSegments and cancel can
        // stop it. supervisorScope keeps a failing child coroutine from cancelling its siblings.
        // The finally block removes the entry only if the pipeline job still owns it, because
        // applyTranslationSuccess may already have replaced it with the TTS job.
        processingJobs[segment.id] = scope.launch {
            try {
                supervisorScope {
                    translateSegmentPipeline(
                        segmentID = segment.id,
                        session = this@TranslationSessionCoordinator,
                        configuration = configuration,
                        transcript = transcript,
                    )
                }
            } finally {
                clearProcessingJobIfCurrent(segment.id)
            }
        }
    }

    // The target code prefers the MT-specific code and falls back to the ASR code. The latency
    // stored on the segment covers detection plus MT only, so 120 ms of detection and 380 ms of MT
    // give 500. Moderation time goes only into the timing context.
    internal fun applyTranslationSuccess(
        translation: MTTranslation,
        route: TranslationResolvedRoute,
        configuration: TranslationLanguageConfiguration,
        languageDetectionDurationMillis: Long,
        mtDurationMillis: Long,
        moderationDurationMillis: Long,
    ) {
        val targetCode = route.target.mtTargetCode ?: route.target.asrCode
        val displayLanguages = displayLanguages(
            configuration = configuration,
            route = route,
        )
        when (
            val result = updateSegment(translation.id) { segment ->
                segment.applyTranslationSuccess(
                    sourceLanguage = route.sourceLanguageCode,
                    targetLanguage = targetCode,
                    displaySourceLanguage = displayLanguages.first,
                    displayTargetLanguage = displayLanguages.second,
                    translatedText = translation.translatedText,
                    latencyMS = (languageDetectionDurationMillis + mtDurationMillis).toInt(),
                )
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(translation.id) { context ->
                    context.languageDetectionDurationMillis = languageDetectionDurationMillis
                    context.moderationDurationMillis = moderationDurationMillis
                    context.mtDurationMillis = mtDurationMillis
                }
                // The session's detected language follows the source language of the most recently
                // translated segment.
                updateState { it.copy(detectedLanguage = route.sourceLanguageCode) }
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                // Without pending TTS input nothing is synthesized, and no duration event is
                // emitted here; the timing context remains until a later outcome emits it.
                val pendingTTSInput = result.segment.pendingTTSInput ?: return
                val request = TTSRequest(
                    itemID = pendingTTSInput.id,
                    text = pendingTTSInput.translatedText,
                    targetLanguage = pendingTTSInput.targetLanguage,
                )
                // Timed from before the launch, so the TTS latency includes the time until the job
                // is dispatched.
                val ttsStartedAt = System.nanoTime()
                // Replaces the pipeline job under the same id, so cancelling the segment from now
                // on cancels synthesis.
                processingJobs[translation.id] = scope.launch {
                    try {
                        val synthesis = ttsService.synthesize(request)
                        applyTTSSuccess(synthesis, elapsedMilliseconds(ttsStartedAt))
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: Throwable) {
                        applyTTSFailure(error, translation.id, elapsedMilliseconds(ttsStartedAt))
                    } finally {
                        clearProcessingJobIfCurrent(translation.id)
                    }
                }
            }

            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // A null duration counts as 0 in the segment latency but stays null in the timing context; for
    // example, 200 ms of detection with null MT gives 200. Unlike the unsupported and blocked
    // paths, a failure also shows serviceUnavailableMessage.
    internal fun applyTranslationFailure(
        error: Throwable,
        stage: TranslationSegmentFailureStage,
        id: String,
        languageDetectionDurationMillis: Long?,
        mtDurationMillis: Long?,
        moderationDurationMillis: Long,
    ) {
        when (
            val result = updateSegment(id) { segment ->
                segment.applyMTFailure(
                    message = error.message ?: error.toString(),
                    latencyMS = ((languageDetectionDurationMillis ?: 0L) + (mtDurationMillis ?: 0L)).toInt(),
                )
                // The stage supplied by the caller is written to the segment's debug info and is
                // also reported in the duration event.
                segment.debugInfo.failureStage = stage
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(id) { context ->
                    context.languageDetectionDurationMillis = languageDetectionDurationMillis
                    context.moderationDurationMillis = moderationDurationMillis
                    context.mtDurationMillis = mtDurationMillis
                }
                processingJobs.remove(id)
                // The failed segment will never have audio, so its registered automatic-playback
                // slot is dropped.
                expressionSessionCoordinator.discardAutomaticPlayback(id)
                presentError(serviceUnavailableMessage)
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Failed,
                    failureStage = stage.processingDurationWireValue,
                )
            }

            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // Records detection and moderation time but no MT time, shows no error message, and reports
    // the Unsupported outcome without a failure stage.
    internal fun applyUnsupportedLanguage(
        id: String,
        languageDetectionDurationMillis: Long,
        moderationDurationMillis: Long,
    ) {
        when (
            val result = updateSegment(id) { segment ->
                segment.applyUnsupportedLanguage()
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(id) { context ->
                    context.languageDetectionDurationMillis = languageDetectionDurationMillis
                    context.moderationDurationMillis = moderationDurationMillis
                }
                processingJobs.remove(id)
                expressionSessionCoordinator.discardAutomaticPlayback(id)
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Unsupported,
                )
            }

            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // The latency given is moderation time only. It is stored on the segment and as the moderation
    // duration, and the outcome is reported as Blocked at the Moderation stage without showing an
    // error message.
    internal fun applyModerationBlocked(
        id: String,
        latencyMS: Int,
    ) {
        when (
            val result = updateSegment(id) { segment ->
                segment.applyModerationBlocked(latencyMS)
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(id) { context ->
                    context.moderationDurationMillis = latencyMS.toLong()
                }
                processingJobs.remove(id)
                expressionSessionCoordinator.discardAutomaticPlayback(id)
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Blocked,
                    failureStage = TranslationSegmentFailureStage.Moderation.processingDurationWireValue,
                )
            }

            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // The last step of a successful segment: it stores the audio on the segment, keeps any
    // playback trace id, persists the segment, queues it for automatic playback and emits the
    // Success duration.
    private fun applyTTSSuccess(
        synthesis: TTSSynthesis,
        latencyMS: Int,
    ) {
        when (
            val result = updateSegment(synthesis.itemID) { segment ->
                segment.applyTTSSuccess(
                    audioPath = synthesis.audioFile.fileURL,
                    audioFileSizeBytes = synthesis.audioFile.fileSizeBytes,
                    audioDurationSeconds = synthesis.durationSeconds,
                    latencyMS = latencyMS,
                )
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(synthesis.itemID) { context ->
                    context.ttsDurationMillis = latencyMS.toLong()
                }
                processingJobs.remove(synthesis.itemID)
                synthesis.playbackTraceID?.let { playbackTraceIDByItemID[synthesis.itemID] = it }
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                // By this point the state holds the new audio path, which audioPathForItemID
                // returns for this id.
                expressionSessionCoordinator.enqueueAutomaticPlayback(synthesis.itemID)
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Success,
                )
            }

            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // Records the TTS time, drops the playback slot, shows serviceUnavailableMessage and reports
    // Failed at the TTS stage.
    private fun applyTTSFailure(
        error: Throwable,
        id: String,
        latencyMS: Int,
    ) {
        when (
            val result = updateSegment(id) { segment ->
                segment.applyTTSFailure(
                    message = error.message ?: error.toString(),
                    latencyMS = latencyMS,
                )
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(id) { context ->
                    context.ttsDurationMillis = latencyMS.toLong()
                }
                processingJobs.remove(id)
                expressionSessionCoordinator.discardAutomaticPlayback(id)
                presentError(serviceUnavailableMessage)
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Failed,
                    failureStage = TranslationSegmentFailureStage.TTS.processingDurationWireValue,
                )
            }

            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // Does nothing when the context has already been emitted or never existed, as for segments
    // passed in as initialSegments.
    private fun updateProcessingDurationContext(
        segmentID: String,
        update: (TranslationProcessingDurationContext) -> Unit,
    ) {
        processingDurationContexts[segmentID]?.let { update(it) }
    }

    // The context is removed first, so a second call for the same segment returns early. The audio
    // duration is converted to rounded milliseconds, so 2.3456 s gives 2346. The downstream
    // duration runs from the transcript's arrival to now.
    private fun emitProcessingDuration(
        segment: TranslationSegment,
        outcome: ProcessingDurationEvent.Outcome,
        failureStage: String? = null,
    ) {
        val context = processingDurationContexts.remove(segment.id) ?: return
        logProcessingDurationEvent(
            ProcessingDurationEvent.event(
                ProcessingDurationEvent.Summary(
                    itemID = segment.id,
                    asrItemID = context.asrItemID,
                    mode = ProcessingDurationEvent.Mode.Translation,
                    outcome = outcome,
                    asrSpeechDurationMillis = context.asrSpeechDurationMillis,
                    languageDetectionDurationMillis = context.languageDetectionDurationMillis,
                    moderationDurationMillis = context.moderationDurationMillis,
                    mtDurationMillis = context.mtDurationMillis,
                    ttsDurationMillis = context.ttsDurationMillis,
                    ttsAudioDurationMillis = segment.playableAudio?.durationSeconds?.let { (it * 1000).roundToLong() },
                    downstreamDurationMillis = elapsedMilliseconds(context.downstreamStartedAtNanos).toLong(),
                    failureStage = failureStage,
                    sourceLanguage = segment.sourceLanguage,
                    targetLanguage = segment.targetLanguage,
                    sourceTextLength = segment.sourceText.length,
                    outputTextLength = segment.translatedTextForDisplay?.length,
                ),
            ),
        )
    }

    // Only Processing and Interrupted phases qualify. AwaitingMT maps to the MT stage and
    // AwaitingTTS to the TTS stage, so a segment stopped while waiting for synthesis reports
    // "tts".
    private fun emitInterruptedProcessingDuration(segment: TranslationSegment) {
        val interruptedFrom = when (val phase = segment.phase) {
            is TranslationSegmentPhase.Processing -> phase.state
            is TranslationSegmentPhase.Interrupted -> phase.from
            else -> return
        }
        val failureStage = when (interruptedFrom) {
            TranslationSegmentProcessing.AwaitingMT,
            -> TranslationSegmentFailureStage.MT

            is TranslationSegmentProcessing.AwaitingTTS,
            -> TranslationSegmentFailureStage.TTS
        }
        emitProcessingDuration(
            segment = segment,
            outcome = ProcessingDurationEvent.Outcome.Interrupted,
            failureStage = failureStage.processingDurationWireValue,
        )
    }

    // Returns null when either timestamp is missing or end precedes begin; for example, begin 1200
    // and end 3400 give 2200.
    private fun asrSpeechDurationMillis(transcript: ASRTranscriptFinal): Long? {
        val begin = transcript.beginTimeMillis ?: return null
        val end = transcript.endTimeMillis ?: return null
        val diff = end - begin
        return if (diff < 0) null else diff.toLong()
    }

    // Pairs a Result with its duration in milliseconds.
    internal data class TimedResult<T>(
        val result: Result<T>,
        val latencyMS: Int,
    )

    // NotFound means no segment has the id, Unchanged means the mutation left the segment equal,
    // and Updated carries the stored copy. Every apply method acts only on Updated, so a report
    // for a removed or already-settled segment has no effect.
    private sealed class SegmentUpdateResult {
        data object NotFound : SegmentUpdateResult()
        data class Unchanged(val segment: TranslationSegment) : SegmentUpdateResult()
        data class Updated(val segment: TranslationSegment) : SegmentUpdateResult()
    }

    // Marks every processing segment interrupted in a single compare-and-set, and recomputes the
    // whole pass from fresh state if the swap loses a race. Jobs are cancelled and durations
    // emitted only after the swap succeeds, so retries never do either twice. Returns only the
    // segments interrupted here, or an empty list when none were processing.
    internal fun interruptProcessingSegments(): List<TranslationSegment> {
        while (true) {
            val snapshot = mutableState.value
            val interruptedIds = mutableListOf<String>()
            val segments = snapshot.segments.map { segment ->
                if (!segment.isProcessing) {
                    segment
                } else {
                    interruptedIds += segment.id
                    // Mutates a detached copy, so the segment in the published snapshot stays
                    // untouched if the swap fails.
                    segment.detachedCopy().also { copy -> copy.interruptProcessing() }
                }
            }
            if (interruptedIds.isEmpty()) {
                return emptyList<TranslationSegment>()
            }
            if (mutableState.compareAndSet(snapshot, snapshot.copy(segments = segments))) {
                interruptedIds.forEach { id -> processingJobs.remove(id)?.cancel() }
                return segments.filter { it.id in interruptedIds }
                    .onEach { segment ->
                        emitInterruptedProcessingDuration(segment)
                    }
            }
        }
    }

    // Matches both id and audio path, so a state report for a different audio file of the same
    // segment is ignored. Returns false when nothing matches or the state is already the requested
    // one, and true only once the new state is published.
    internal fun setPlaybackStateForItemAudio(
        itemID: String,
        path: String,
        playbackState: ExpressionSessionPlaybackState,
    ): Boolean {
        while (true) {
            val snapshot = mutableState.value
            val index = snapshot.segments.indexOfFirst { segment -> segment.id == itemID && segment.playableAudio?.path == path }
            if (index < 0) return false
            val current = snapshot.segments[index]
            val copy = current.copy(
                playbackState = when (playbackState) {
                    ExpressionSessionPlaybackState.Idle -> TranslationPlaybackState.Idle
                    ExpressionSessionPlaybackState.Playing -> TranslationPlaybackState.Playing
                },
                debugInfo = current.debugInfo.copy(),
            )
            if (copy == current) return false

            val replacement = snapshot.segments.toMutableList()
            replacement[index] = copy
            if (mutableState.compareAndSet(snapshot, snapshot.copy(segments = replacement))) return true
        }
    }

    // The mutation runs on a detached copy and never on the published segment. If another writer
    // wins the compare-and-set, the mutation is applied again to the new snapshot, so it may run
    // more than once and should change nothing but the segment.
    private fun updateSegment(
        id: String,
        mutate: (TranslationSegment) -> Unit,
    ): SegmentUpdateResult {
        while (true) {
            val snapshot = mutableState.value
            val index = snapshot.segments.indexOfFirst { it.id == id }
            if (index < 0) return SegmentUpdateResult.NotFound

            val current = snapshot.segments[index]
            val segment = current.detachedCopy()
            mutate(segment)

            if (segment == current) return SegmentUpdateResult.Unchanged(current)

            val replacement = snapshot.segments.toMutableList()
            replacement[index] = segment
            val next = snapshot.copy(segments = replacement)
            if (mutableState.compareAndSet(snapshot, next)) {
                return SegmentUpdateResult.Updated(segment)
            }
        }
    }

    // A blank message only clears statusMessage and is not emitted. Any other message is trimmed,
    // shown as statusMessage and offered to errorMessageFlow.
    private fun presentError(message: String) {
        val trimmed = message.trim()
        if (trimmed.isEmpty()) {
            updateState { it.copy(statusMessage = null) }
            return
        }

        updateState { it.copy(statusMessage = trimmed) }
        mutableErrorMessages.tryEmit(trimmed)
    }

    // The scope is always the translation scope; only the generation changes, once per stop or
    // handoff.
    internal fun currentPlaybackContext(): AudioPlaybackContext =
        AudioPlaybackContext(translationPlaybackScope, playbackContextGeneration)

    // Integer division truncates, so 1,999,999 ns gives 1 ms.
    internal fun elapsedMilliseconds(startedAtNanos: Long): Int =
        ((System.nanoTime() - startedAtNanos) / 1_000_000).toInt()

    // The next orderIndex is one past the largest present, or 0 for an empty list; for example,
    // indices 0, 1 and 4 give 5. The factory runs again on every retry.
    private fun appendSegment(
        segmentFactory: (orderIndex: Int) -> TranslationSegment,
    ): TranslationSegment {
        while (true) {
            val snapshot = mutableState.value
            val orderIndex = (snapshot.segments.maxOfOrNull { it.orderIndex } ?: -1) + 1
            val segment = segmentFactory(orderIndex)
            val next = snapshot.copy(segments = snapshot.segments + segment)
            if (mutableState.compareAndSet(snapshot, next)) return segment
        }
    }

    private fun languageDisplayStyle(
        configuration: TranslationLanguageConfiguration,
    ): TranslationLanguageDisplayStyle =
        when (configuration) {
            is TranslationLanguageConfiguration.Bilingual -> TranslationLanguageDisplayStyle.Bidirectional
            is TranslationLanguageConfiguration.SingleDirection -> TranslationLanguageDisplayStyle.OneWay
        }

    // Before detection, a bilingual segment shows its pair in the configured order. A
    // single-direction segment shows "und" as its source, because only the route later supplies
    // that language.
    private fun placeholderLanguages(
        configuration: TranslationLanguageConfiguration,
    ): Pair<String, String> =
        when (configuration) {
            is TranslationLanguageConfiguration.Bilingual ->
                configuration.pair.first.asrCode to configuration.pair.second.asrCode

            is TranslationLanguageConfiguration.SingleDirection ->
                "und" to configuration.target.asrCode
        }

    // After translation, a bilingual segment keeps the configured pair order whichever way the
    // route went. A single-direction segment shows the route's source and target.
    private fun displayLanguages(
        configuration: TranslationLanguageConfiguration,
        route: TranslationResolvedRoute,
    ): Pair<String, String> =
        when (configuration) {
            is TranslationLanguageConfiguration.Bilingual ->
                configuration.pair.first.asrCode to configuration.pair.second.asrCode

            is TranslationLanguageConfiguration.SingleDirection ->
                route.sourceLanguageCode to route.target.asrCode
        }

    // The transform may run several times under contention, so it should depend only on the
    // snapshot it receives.
    private fun updateState(transform: (TranslationSessionState) -> TranslationSessionState) {
        while (true) {
            val snapshot = mutableState.value
            if (mutableState.compareAndSet(snapshot, transform(snapshot))) return
        }
    }

    // Removes the entry only while it still belongs to the calling job.
    private suspend fun clearProcessingJobIfCurrent(id: String) {
        // If the context carries no Job, the entry is left in place.
        val job = currentCoroutineContext()[Job] ?: return
        processingJobs.remove(id, job)
    }

    // A data-class copy is shallow, so debugInfo is copied as well. Otherwise, mutating the copy's
    // debug info would also change the segment held in the published state.
    private fun TranslationSegment.detachedCopy(): TranslationSegment =
        copy(debugInfo = debugInfo.copy())

    companion object {
        // Shown through presentError whenever translation or synthesis fails.
        const val serviceUnavailableMessage = "服务异常"
        // Passed to the shared coordinator as the message for the inactivity notice.
        const val inactivityTimeoutMessage = "\u68c0\u6d4b\u5230\u957f\u65f6\u95f4\u672a\u8bf4\u8bdd\uff0c\u5df2\u4e3a\u60a8\u505c\u6b62\u5b9e\u65f6\u7ffb\u8bd1"
        // The single owner id used for every request and release of app audio ownership.
        private val translationOwnerID = AppAudioOwnerID("translation")
        private val translationPlaybackScope = AudioPlaybackContextScope("translation")

        // The transcript, detected language and both messages always start empty, and
        // audioSpectrum takes its default.
        private fun makeInitialState(
            recognitionState: RecognitionSessionState,
            isSpeechActive: Boolean,
            segments: List<TranslationSegment>,
        ): TranslationSessionState =
            TranslationSessionState(
                recognitionState = recognitionState,
                currentTranscript = null,
                inactivityNoticeMessage = null,
                segments = segments,
                detectedLanguage = null,
                isSpeechActive = isSpeechActive,
                statusMessage = null,
            )
    }
}

/**
 * The string form of each failure stage that is sent in processing-duration events.
 */
private val TranslationSegmentFailureStage.processingDurationWireValue: String
    get() = when (this) {
        TranslationSegmentFailureStage.LanguageDetection -> "languageDetection"
        TranslationSegmentFailureStage.Moderation -> "moderation"
        TranslationSegmentFailureStage.MT -> "mt"
        TranslationSegmentFailureStage.TTS -> "tts"
    }

/**
 * Writes an Info entry in the Recognition domain. session_id and context_scope both carry the
 * scope's raw value, and interrupted_by and stop_reason are added only when they are given.
 */
private fun logTranslationSessionLifecycle(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    interruptedBy: String? = null,
    stopReason: String? = null,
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
    )
    interruptedBy?.let { fields.add(AppLogField.string("interrupted_by", it)) }
    stopReason?.let { fields.add(AppLogField.string("stop_reason", it)) }
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Recognition,
            level = AppLogLevel.Info,
            name = "翻译会话生命周期",
            message = "翻译会话生命周期已记录",
            fields = fields,
        ),
    )
}

// Without a connected device there is no serial number to report.
private fun defaultDeviceSerialNumberProvider(): String = ""
