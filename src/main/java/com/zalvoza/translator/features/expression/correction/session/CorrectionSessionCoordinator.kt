/*
 * Runs a speech-to-correction session. Recognition, speech-inactivity handling, playback and
 * history deletion are delegated to a shared ExpressionSessionCoordinator, which is wired back
 * into this class through an adapter of getters, setters and callbacks. Each final transcript
 * becomes a segment in the state flow. A job per segment first calls the correction service and
 * then, when the review has spoken text, the TTS service. Every change to the segments goes
 * through compare-and-set loops on one MutableStateFlow. Each blocked, failed, synthesised or
 * interrupted segment reports one processing-duration event from the timing context recorded when
 * it was appended, and recognition start and stop take and release app audio ownership.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.persistence.CorrectionHistoryStore
import com.zalvoza.translator.features.expression.correction.persistence.NoopCorrectionHistoryStore
import com.zalvoza.translator.features.expression.correction.persistence.logCorrectionHistoryIssue
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionRequest
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionServiceError
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionServiceProtocol
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryDeletionWorkflow
import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionCoordinator
import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionCoordinatorAdapter
import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionPlaybackState
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.audio.AppAudioOwnerCoordinating
import com.zalvoza.translator.services.audio.AppAudioOwnerID
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackContextScope
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating
import com.zalvoza.translator.services.audio.NoopAppAudioOwnerCoordinator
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
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
 * Optional parameters default to no-op stores and trackers. idProvider, createdAtProvider and
 * speechInactivitySleep let segment IDs, timestamps and inactivity waits be replaced.
 */
class CorrectionSessionCoordinator(
    private val service: RecognitionSessionCoordinating,
    private val correctionService: CorrectionServiceProtocol,
    private val ttsService: TTSServiceProtocol,
    private val audioPlaybackCoordinator: AudioPlaybackCoordinating,
    private val historyStore: CorrectionHistoryStore = NoopCorrectionHistoryStore(),
    fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    initialSegments: List<CorrectionSegment> = emptyList(),
    speechInactivityTimeoutMillis: Long = SpeechInactivityTimer.DefaultTimeoutMillis,
    speechInactivitySleep: suspend (Long) -> Unit = { delay(it) },
    private val appAudioOwnerCoordinator: AppAudioOwnerCoordinating = NoopAppAudioOwnerCoordinator(),
    private val scope: CoroutineScope,
    analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
    deviceSerialNumberProvider: () -> String = { DeviceIdentity.resolveDeviceSerialNumber() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
    private val createdAtProvider: () -> Instant = { Instant.now() },
    private val logProcessingDurationEvent: (AppLogEvent) -> Unit = { AppLogger.shared.log(it) },
) : CorrectionSessionCoordinating {
    // The first state copies the recognition service's current state. initialSegments are taken as
    // given, so their orderIndex values set where appendSegment continues numbering.
    private val mutableState = MutableStateFlow(
        makeInitialState(service.state.value, isSpeechActive = false, segments = initialSegments),
    )
    override val state: StateFlow<CorrectionSessionState> = mutableState.asStateFlow()

    // This is internal rather than private so that ErrorMessageForwarder can emit into it. The 16
    // extra buffer slots let tryEmit in presentError succeed while a collector lags.
    internal val mutableErrorMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val errorMessageFlow: SharedFlow<String> = mutableErrorMessages.asSharedFlow()

    // Holds the running job for each segment ID. The correction job's entry is replaced by the TTS
    // job under the same key, so at most one job per segment is tracked.
    private val processingJobs = mutableMapOf<String, Job>()
    private val expressionSessionCoordinator: ExpressionSessionCoordinator<CorrectionSegment>
    // Filled on TTS success when the synthesis carries a trace ID, and read back through the
    // adapter's playbackTraceIDForItemID.
    private val playbackTraceIDByItemID = mutableMapOf<String, String>()
    // Holds timing data from append until the segment's single duration event.
    // emitProcessingDuration removes the entry, so later calls for the same segment emit nothing.
    private val processingDurationContexts = mutableMapOf<String, CorrectionProcessingDurationContext>()

    init {
        expressionSessionCoordinator = ExpressionSessionCoordinator<CorrectionSegment>(
            service,
            audioPlaybackCoordinator,
            makeExpressionSessionCoordinatorAdapter(),
            scope,
            analyticsTracker,
            deviceSerialNumberProvider,
            "correction",
            speechInactivityTimeoutMillis,
            speechInactivitySleep,
        )
        // Forward errors raised by the shared session coordinator to this session's error stream.
        scope.launch {
            expressionSessionCoordinator.errorMessageFlow.collect { message ->
                mutableErrorMessages.emit(message)
            }
        }
    }

    // Starting does not count, so isRunning stays false while recognition is still coming up.
    override val isRunning: Boolean
        get() = state.value.recognitionState is RecognitionSessionState.Running

    override fun isPlaybackAvailable(): Boolean = expressionSessionCoordinator.isPlaybackAvailable

    override suspend fun startRecognition() {
        // Only Idle or Failed may start. Starting, Running and Cleaning return before ownership is
        // requested, so a repeated call during start-up does nothing.
        when (state.value.recognitionState) {
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Failed,
            -> Unit
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running,
            is RecognitionSessionState.Cleaning,
            -> return
        }
        // Ownership is requested before recognition starts. The callback stops recognition, logs
        // an owner handoff and releases ownership again.
        appAudioOwnerCoordinator.requestOwnership(correctionOwnerID) {
            forceStopRecognitionForOwnerHandoff()
        }
        expressionSessionCoordinator.startRecognition(null)
        // If the start ended in Idle, Cleaning or Failed, the ownership just requested is given
        // back. Starting or Running keep it.
        releaseAppAudioOwnershipIfStartDidNotRemainActive()
    }

    override fun stopRecognition() {
        expressionSessionCoordinator.stopRecognition()
        // Each stop moves the generation on, for example from 3 to 4. A context captured before
        // the stop then no longer equals currentPlaybackContext().
        playbackContextGeneration += 1
        appAudioOwnerCoordinator.releaseOwnership(correctionOwnerID)
    }

    override fun dismissInactivityNotice() {
        expressionSessionCoordinator.dismissInactivityNotice()
    }

    override fun playAudio(forItemID: String) {
        expressionSessionCoordinator.playAudio(forItemID)
    }

    override fun stopPlayback() {
        expressionSessionCoordinator.stopPlayback()
    }

    // Passes this session's deletion workflow, history store and audio remover, so the shared
    // coordinator deletes with correction-specific rules. The Boolean result comes from the shared
    // coordinator.
    override suspend fun deleteSegment(id: String): Boolean {
        return expressionSessionCoordinator.deleteItem(
            id,
            historyDeletionWorkflow,
            historyStore,
            audioFileRemover,
        )
    }

    override suspend fun deleteAllHistory(): Boolean {
        return expressionSessionCoordinator.deleteAllHistory(
            historyDeletionWorkflow,
            historyStore,
            audioFileRemover,
        )
    }

    suspend fun awaitHistoryPersistenceCompletion() {
        expressionSessionCoordinator.awaitHistoryPersistenceCompletion()
    }

    override fun cancel() {
        // Segments that are still processing are first marked interrupted and their jobs
        // cancelled, so history receives their interrupted form. If nothing was processing, an
        // empty list is enqueued.
        val interruptedSegments = interruptProcessingSegments()
        expressionSessionCoordinator.enqueueHistoryUpsert(interruptedSegments)
        // Any jobs still left are cancelled after the interruption, and then the shared
        // coordinator itself is cancelled.
        processingJobs.values.forEach { it.cancel() }
        processingJobs.clear()
        expressionSessionCoordinator.cancel()
    }

    private fun forceStopRecognitionForOwnerHandoff() {
        // This does the same steps as stopRecognition, preceded by a lifecycle log. The log
        // records the generation from before the increment.
        logCorrectionSessionLifecycle(
            "session_cleanup",
            "requested",
            "session_interrupted_owner_handoff",
            "interrupted",
            "proceed",
            currentPlaybackContext(),
            "owner_handoff",
            "system_event",
        )
        expressionSessionCoordinator.stopRecognition()
        playbackContextGeneration += 1
        appAudioOwnerCoordinator.releaseOwnership(correctionOwnerID)
    }

    private fun releaseAppAudioOwnershipIfStartDidNotRemainActive() {
        when (state.value.recognitionState) {
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running,
            -> Unit
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Cleaning,
            is RecognitionSessionState.Failed,
            -> appAudioOwnerCoordinator.releaseOwnership(correctionOwnerID)
        }
    }

    private fun makeExpressionSessionCoordinatorAdapter(): ExpressionSessionCoordinatorAdapter<CorrectionSegment> {
        // Each getter reads mutableState.value and each setter goes through updateState, so writes
        // from the shared coordinator land in the flow this class publishes. removeItem and
        // removeAllItems cancel jobs and emit interrupted duration events before dropping
        // segments, so those events still see the segment data. A segment that was already
        // reported emits nothing because its context is gone. For unknown IDs,
        // audioOrderKeyForItemID falls back to 0 and audioPathForItemID to null. The preview and
        // ephemeral hooks are empty.
        return ExpressionSessionCoordinatorAdapter(
            inactivityNoticeMessage = inactivityTimeoutMessage,
            getRecognitionState = { mutableState.value.recognitionState },
            getIsSpeechActive = { mutableState.value.isSpeechActive },
            setRecognitionState = { recognitionState ->
                updateState { it.copy(recognitionState = recognitionState) }
            },
            setInactivityNotice = { inactivityNotice ->
                updateState { it.copy(inactivityNoticeMessage = inactivityNotice) }
            },
            setIsSpeechActive = { isActive ->
                updateState { it.copy(isSpeechActive = isActive) }
            },
            setCurrentTranscript = { transcript ->
                updateState { it.copy(currentTranscript = transcript) }
            },
            setAudioSpectrum = { spectrum ->
                updateState { it.copy(audioSpectrum = spectrum) }
            },
            setStatusMessage = { statusMessage ->
                updateState { it.copy(statusMessage = statusMessage) }
            },
            applyPreviewMetadata = {},
            clearModeSpecificEphemeralState = {},
            playbackContext = ::currentPlaybackContext,
            currentItems = { mutableState.value.segments },
            removeItem = { id ->
                processingJobs.remove(id)?.cancel()
                mutableState.value.segments.firstOrNull { it.id == id }?.let { existingSegment ->
                    emitInterruptedProcessingDuration(existingSegment)
                }
                updateState { state ->
                    state.copy(segments = state.segments.filterNot { it.id == id })
                }
            },
            removeAllItems = {
                processingJobs.values.forEach { it.cancel() }
                processingJobs.clear()
                mutableState.value.segments.forEach { existingSegment ->
                    emitInterruptedProcessingDuration(existingSegment)
                }
                updateState { state -> state.copy(segments = emptyList()) }
            },
            interruptProcessingItems = ::interruptProcessingSegments,
            audioOrderKeyForItemID = { id ->
                mutableState.value.segments.firstOrNull { it.id == id }?.orderIndex ?: 0
            },
            audioPathForItemID = { id ->
                mutableState.value.segments.firstOrNull { it.id == id }?.playableAudio?.path
            },
            playbackTraceIDForItemID = { id ->
                playbackTraceIDByItemID[id]
            },
            setPlaybackStateForItemAudio = ::setPlaybackStateForItemAudio,
            persistItems = { segments ->
                if (segments.isNotEmpty()) {
                    // Empty batches skip the store call. Failures passed to
                    // handlePersistenceFailure are only logged with a fixed prefix and are not
                    // sent through presentError.
                    historyStore.upsertSegments(segments)
                }
            },
            handlePersistenceFailure = { error ->
                logCorrectionHistoryIssue("Failed to save correction history: ${error.message ?: error}")
            },
            handleFinalTranscript = ::appendSegmentAndStartCorrection,
        )
    }

    // Handles each final transcript in this order: record timing, append a
    // Processing(AwaitingCorrection) segment, register it with its orderIndex for automatic
    // playback, queue it for history, then launch the correction job. It is internal so
    // AppendSegmentAdapter can call it as well as handleFinalTranscript.
    internal fun appendSegmentAndStartCorrection(transcript: ASRTranscriptFinal) {
        val id = idProvider()
        // The context is stored before the segment exists. downstreamStartedAtNanos starts here,
        // so the downstream duration covers correction, TTS and any waiting in between.
        processingDurationContexts[id] = CorrectionProcessingDurationContext(
            asrItemID = transcript.itemID,
            asrSpeechDurationMillis = transcript.asrSpeechDurationMillis(),
            downstreamStartedAtNanos = System.nanoTime(),
        )
        val segment = appendSegment { orderIndex ->
            CorrectionSegment(
                id = id,
                orderIndex = orderIndex,
                sourceText = transcript.text,
                phase = CorrectionSegmentPhase.Processing(CorrectionSegmentProcessing.AwaitingCorrection),
                playbackState = CorrectionPlaybackState.Idle,
                createdAt = createdAtProvider(),
            )
        }
        expressionSessionCoordinator.registerAutomaticPlayback(id, segment.orderIndex)
        expressionSessionCoordinator.enqueueHistoryUpsert(listOf(segment))

        // The segment ID doubles as the request ID. The result's id is then used to find the
        // segment again, and the language code is the fixed "en".
        val request = CorrectionRequest(id, transcript.text, correctionLanguageCode)
        // Latency is measured from before the launch, so it includes any wait for the scope's
        // dispatcher.
        val startedAtNanos = System.nanoTime()
        // Storing the job lets cancel, removeItem and interruptProcessingSegments stop it by
        // segment ID.
        processingJobs[id] = scope.launch {
            try {
                val successResult = correctionService.correct(request)
                applyCorrectionSuccess(
                    itemId = successResult.id,
                    review = successResult.review,
                    correctionLatencyMS = elapsedMilliseconds(startedAtNanos),
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so a job stopped by cancel, removal or interruption
                // does not mark its segment failed or show an error. The kotlinx.coroutines
                // CancellationException is this same JVM type.
                throw error
            } catch (error: Throwable) {
                applyCorrectionFailure(
                    error = error,
                    itemId = id,
                    correctionLatencyMS = elapsedMilliseconds(startedAtNanos),
                )
            } finally {
                // Example: on success this job has already put the TTS job under the same ID, so
                // remove(id, thisJob) leaves the TTS entry in place. After a failure or a blocked
                // review, the entry was already removed and nothing changes.
                clearProcessingJobIfCurrent(id)
            }
        }
    }

    // There are three outcomes. A sensitive review blocks the segment with no TTS. A review
    // without spoken text becomes an EmptyReviewContent failure. Otherwise the segment takes the
    // review and a TTS job starts. Each branch acts only on Updated, so a segment that was deleted
    // or left unchanged meanwhile is not touched.
    private fun applyCorrectionSuccess(
        itemId: String,
        review: CorrectionReviewPayload,
        correctionLatencyMS: Int,
    ) {
        if (review.isSensitive) {
            when (
                val result = updateSegment(itemId) { segment ->
                    segment.applyCorrectionBlocked(correctionLatencyMS)
                }
            ) {
                is SegmentUpdateResult.Updated -> {
                    updateProcessingDurationContext(itemId) { context ->
                        context.correctionDurationMillis = correctionLatencyMS.toLong()
                    }
                    // No TTS follows a blocked review, so the job entry is dropped and the
                    // playback registered at append is discarded.
                    processingJobs.remove(itemId)
                    expressionSessionCoordinator.discardAutomaticPlayback(itemId)
                    expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                    emitProcessingDuration(result.segment, ProcessingDurationEvent.Outcome.Blocked)
                }
                SegmentUpdateResult.NotFound,
                is SegmentUpdateResult.Unchanged,
                -> Unit
            }
            return
        }

        val spokenText = review.spokenText
        // A non-sensitive review with no spoken text cannot be synthesised. It takes the
        // correction failure path, which marks the segment failed and shows
        // serviceUnavailableMessage.
        if (spokenText == null) {
            applyCorrectionFailure(
                error = CorrectionServiceError.EmptyReviewContent,
                itemId = itemId,
                correctionLatencyMS = correctionLatencyMS,
            )
            return
        }

        when (
            val result = updateSegment(itemId) { segment ->
                segment.applyCorrectionSuccess(review, correctionLatencyMS)
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(itemId) { context ->
                    context.correctionDurationMillis = correctionLatencyMS.toLong()
                }
                // With no pending TTS input nothing is synthesised, and the correction job's
                // finally block clears its own entry. applyTTSSuccess later finds the segment by
                // synthesis.itemID, so it matches only when that ID equals the segment ID.
                val ttsItemID = result.segment.pendingTTSInput?.id ?: return
                val request = TTSRequest(ttsItemID, spokenText, correctionLanguageCode)
                val startedAtNanos = System.nanoTime()
                // Replacing the entry hands the segment ID from the correction job to the TTS job.
                // This launch is on scope rather than nested in the correction job, so it is not
                // that job's child.
                processingJobs[itemId] = scope.launch {
                    try {
                        val ttsSynthesis = ttsService.synthesize(request)
                        applyTTSSuccess(
                            synthesis = ttsSynthesis,
                            ttsLatencyMS = elapsedMilliseconds(startedAtNanos),
                        )
                    } catch (error: CancellationException) {
                        // As in the correction job, cancellation is rethrown and any other error
                        // marks the TTS stage as failed.
                        throw error
                    } catch (error: Throwable) {
                        applyTTSFailure(
                            error = error,
                            itemId = itemId,
                            ttsLatencyMS = elapsedMilliseconds(startedAtNanos),
                        )
                    } finally {
                        // Usually applyTTSSuccess or applyTTSFailure has already removed the
                        // entry. This matters only when their update found no segment to change.
                        clearProcessingJobIfCurrent(itemId)
                    }
                }
            }
            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    private fun applyCorrectionFailure(
        error: Throwable,
        itemId: String,
        correctionLatencyMS: Int,
    ) {
        // The segment stores the error message, or its toString when the message is null, while
        // the user sees only the fixed serviceUnavailableMessage.
        val message = error.message ?: error.toString()
        when (
            val result = updateSegment(itemId) { segment ->
                segment.applyCorrectionFailure(message, correctionLatencyMS)
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(itemId) { context ->
                    context.correctionDurationMillis = correctionLatencyMS.toLong()
                }
                processingJobs.remove(itemId)
                expressionSessionCoordinator.discardAutomaticPlayback(itemId)
                presentError(serviceUnavailableMessage)
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Failed,
                    failureStage = CorrectionFailureStage.Correction.processingDurationWireValue,
                )
            }
            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // Passes the audio file URL, size, duration and latency to the segment. It then records the
    // trace ID, queues history, hands the segment to automatic playback, and emits Success with
    // ttsAudioDurationMillis taken from the updated playableAudio.
    private fun applyTTSSuccess(
        synthesis: TTSSynthesis,
        ttsLatencyMS: Int,
    ) {
        when (
            val result = updateSegment(synthesis.itemID) { segment ->
                segment.applyTTSSuccess(
                    synthesis.audioFile.fileURL,
                    synthesis.audioFile.fileSizeBytes,
                    synthesis.durationSeconds,
                    ttsLatencyMS,
                )
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(synthesis.itemID) { context ->
                    context.ttsDurationMillis = ttsLatencyMS.toLong()
                }
                processingJobs.remove(synthesis.itemID)
                // A null trace ID leaves any earlier entry for this segment unchanged.
                synthesis.playbackTraceID?.let { playbackTraceIDByItemID[synthesis.itemID] = it }
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                // The blocked and failure paths call discardAutomaticPlayback instead of this.
                expressionSessionCoordinator.enqueueAutomaticPlayback(synthesis.itemID)
                emitProcessingDuration(result.segment, ProcessingDurationEvent.Outcome.Success)
            }
            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    private fun applyTTSFailure(
        error: Throwable,
        itemId: String,
        ttsLatencyMS: Int,
    ) {
        val message = error.message ?: error.toString()
        when (
            val result = updateSegment(itemId) { segment ->
                segment.applyTTSFailure(message, ttsLatencyMS)
            }
        ) {
            is SegmentUpdateResult.Updated -> {
                updateProcessingDurationContext(itemId) { context ->
                    context.ttsDurationMillis = ttsLatencyMS.toLong()
                }
                processingJobs.remove(itemId)
                expressionSessionCoordinator.discardAutomaticPlayback(itemId)
                presentError(serviceUnavailableMessage)
                expressionSessionCoordinator.enqueueHistoryUpsert(listOf(result.segment))
                // failureStage "tts" separates this event from correction failures, which report
                // "correction".
                emitProcessingDuration(
                    segment = result.segment,
                    outcome = ProcessingDurationEvent.Outcome.Failed,
                    failureStage = CorrectionFailureStage.TTS.processingDurationWireValue,
                )
            }
            SegmentUpdateResult.NotFound,
            is SegmentUpdateResult.Unchanged,
            -> Unit
        }
    }

    // Does nothing once the context is gone, for example after the segment's duration event was
    // emitted, or for segments supplied as initialSegments.
    private fun updateProcessingDurationContext(
        itemId: String,
        transform: (CorrectionProcessingDurationContext) -> Unit,
    ) {
        val context = processingDurationContexts[itemId] ?: return
        transform(context)
    }

    private fun emitProcessingDuration(
        segment: CorrectionSegment,
        outcome: ProcessingDurationEvent.Outcome,
        failureStage: String? = null,
    ) {
        // Removing the context makes this fire at most once per segment. For example, removeItem
        // after an already-reported interruption returns here.
        val context = processingDurationContexts.remove(segment.id) ?: return
        // Example: durationSeconds of 2.3456 becomes 2345.6 and rounds to 2346 ms. Without audio
        // ttsAudioDurationMillis is null, and without a displayed review outputTextLength is null.
        // Source and target are both "en".
        logProcessingDurationEvent(
            ProcessingDurationEvent.event(
                ProcessingDurationEvent.Summary(
                    itemID = segment.id,
                    asrItemID = context.asrItemID,
                    mode = ProcessingDurationEvent.Mode.Correction,
                    outcome = outcome,
                    asrSpeechDurationMillis = context.asrSpeechDurationMillis,
                    correctionDurationMillis = context.correctionDurationMillis,
                    ttsDurationMillis = context.ttsDurationMillis,
                    ttsAudioDurationMillis = segment.playableAudio
                        ?.durationSeconds
                        ?.times(1_000.0)
                        ?.roundToLong(),
                    downstreamDurationMillis = elapsedMilliseconds(context.downstreamStartedAtNanos).toLong(),
                    failureStage = failureStage,
                    sourceLanguage = correctionLanguageCode,
                    targetLanguage = correctionLanguageCode,
                    sourceTextLength = segment.sourceText.length,
                    outputTextLength = segment.reviewForDisplay?.spokenText?.length,
                ),
            ),
        )
    }

    // Reports the stage a segment was stopped in. Processing(AwaitingCorrection), or Interrupted
    // from it, gives "correction", and AwaitingTTS gives "tts". Any other phase emits nothing.
    private fun emitInterruptedProcessingDuration(segment: CorrectionSegment) {
        val processing = when (val phase = segment.phase) {
            is CorrectionSegmentPhase.Processing -> phase.state
            is CorrectionSegmentPhase.Interrupted -> phase.from
            else -> return
        }
        val stage = when (processing) {
            CorrectionSegmentProcessing.AwaitingCorrection -> CorrectionFailureStage.Correction
            is CorrectionSegmentProcessing.AwaitingTTS -> CorrectionFailureStage.TTS
        }
        emitProcessingDuration(
            segment = segment,
            outcome = ProcessingDurationEvent.Outcome.Interrupted,
            failureStage = stage.processingDurationWireValue,
        )
    }

    // Example: a begin of 1200 and an end of 3450 give 2250 ms. A missing bound, or an end before
    // the begin, gives null rather than a negative duration.
    private fun ASRTranscriptFinal.asrSpeechDurationMillis(): Long? {
        val startedAtMillis = beginTimeMillis ?: return null
        val endedAtMillis = endTimeMillis ?: return null
        return (endedAtMillis - startedAtMillis).takeIf { it >= 0 }?.toLong()
    }

    // Marks every processing segment interrupted in one compare-and-set and retries from fresh
    // state if another writer won. Jobs are cancelled and events emitted only after the commit, so
    // a lost race cancels nothing. With nothing processing, state is untouched and the result is
    // empty. It is internal so InterruptProcessingSegmentsAdapter can call it.
    internal fun interruptProcessingSegments(): List<CorrectionSegment> {
        while (true) {
            val previous = mutableState.value
            val interruptedSegmentIDs = mutableListOf<String>()
            val segments = previous.segments.map { segment ->
                if (segment.isProcessing) {
                    // The copy gets its own debugInfo, so interruptProcessing never alters a
                    // segment still held in state when the compare-and-set fails.
                    val mutableSegment = segment.detachedCopy()
                    mutableSegment.interruptProcessing()
                    interruptedSegmentIDs += segment.id
                    mutableSegment
                } else {
                    segment
                }
            }
            if (interruptedSegmentIDs.isEmpty()) {
                return emptyList()
            }
            if (mutableState.compareAndSet(previous, previous.copy(segments = segments))) {
                interruptedSegmentIDs.forEach { itemID ->
                    processingJobs.remove(itemID)?.cancel()
                }
                // The returned segments are the interrupted copies as published, and they are what
                // cancel queues for history.
                val interruptedSegments = segments.filter { it.id in interruptedSegmentIDs }
                interruptedSegments.forEach { segment ->
                    emitInterruptedProcessingDuration(segment)
                }
                return interruptedSegments
            }
        }
    }

    // Matches on both ID and audio path, so a callback for audio the segment no longer holds
    // returns false. It also returns false when the state is already the requested one, and true
    // only after its own write commits.
    internal fun setPlaybackStateForItemAudio(
        itemId: String,
        path: String,
        playbackState: ExpressionSessionPlaybackState,
    ): Boolean {
        while (true) {
            val previous = mutableState.value
            val index = previous.segments.indexOfFirst { segment ->
                segment.id == itemId && segment.playableAudio?.path == path
            }
            if (index < 0) {
                return false
            }
            val segment = previous.segments[index]
            val updatedState = when (playbackState) {
                ExpressionSessionPlaybackState.Idle -> CorrectionPlaybackState.Idle
                ExpressionSessionPlaybackState.Playing -> CorrectionPlaybackState.Playing
            }
            val updatedSegment = segment.copy(
                playbackState = updatedState,
                debugInfo = segment.debugInfo.copy(),
            )
            // Equality with the original detects a no-op, such as Playing to Playing, and nothing
            // is written in that case.
            if (updatedSegment == segment) {
                return false
            }
            val segments = previous.segments.toMutableList().also { it[index] = updatedSegment }
            if (mutableState.compareAndSet(previous, previous.copy(segments = segments))) {
                return true
            }
        }
    }

    // The arguments, in order: delete one segment from the store, delete all segments, key by
    // segment ID, treat Playing as in playback, and list the audio paths, which is empty without
    // playable audio.
    private val historyDeletionWorkflow =
        ExpressionHistoryDeletionWorkflow<CorrectionSegment, CorrectionHistoryStore, String>(
            { store, id -> store.deleteSegment(id) },
            { store -> store.deleteAllSegments() },
            { it.id },
            { it.playbackState == CorrectionPlaybackState.Playing },
            { segment -> listOfNotNull(segment.playableAudio?.path) },
        )

    // Uses the file manager given to the constructor, and logs each removal failure with the
    // description the remover supplies.
    private val audioFileRemover = PersistenceAudioFileRemover(
        fileManager,
        ::logCorrectionHistoryIssue,
    ) { description ->
        "Failed to remove correction audio file: $description"
    }

    // Copies, mutates, compares, then compare-and-sets. The transform edits a detached copy, which
    // is published only if it differs from the original and state did not move meanwhile;
    // otherwise the loop retries. The result is NotFound for an absent ID and Unchanged when the
    // transform changed nothing.
    private fun updateSegment(
        id: String,
        transform: (CorrectionSegment) -> Unit,
    ): SegmentUpdateResult {
        while (true) {
            val previous = mutableState.value
            val index = previous.segments.indexOfFirst { it.id == id }
            if (index < 0) {
                return SegmentUpdateResult.NotFound
            }
            val segment = previous.segments[index]
            val mutableSegment = segment.detachedCopy()
            // The transform can run again on retry, so it must only change the segment it is
            // given.
            transform(mutableSegment)
            if (mutableSegment == segment) {
                return SegmentUpdateResult.Unchanged(segment)
            }
            val segments = previous.segments.toMutableList().also { it[index] = mutableSegment }
            if (mutableState.compareAndSet(previous, previous.copy(segments = segments))) {
                return SegmentUpdateResult.Updated(mutableSegment)
            }
        }
    }

    // Trims the message first. A blank message clears statusMessage and emits nothing. Otherwise
    // the trimmed text is set as status and emitted without suspending: with no collector it is
    // not kept, and with 16 messages pending for a slow collector it is dropped.
    private fun presentError(message: String) {
        val trimmed = message.trim()
        if (trimmed.isEmpty()) {
            updateState { it.copy(statusMessage = null) }
            return
        }

        updateState { it.copy(statusMessage = trimmed) }
        mutableErrorMessages.tryEmit(trimmed)
    }

    // Starts at 0 and grows by one on each stop or owner handoff.
    private var playbackContextGeneration: Long = 0

    // It is internal so CurrentPlaybackContextAdapter can call it. The scope is always
    // "correction", and only the generation varies.
    internal fun currentPlaybackContext(): AudioPlaybackContext {
        return AudioPlaybackContext(correctionPlaybackScope, playbackContextGeneration)
    }

    // Example: existing orderIndex values 0, 1 and 4 give 5, and an empty list gives 0, so indices
    // keep growing after deletions. The factory may run again on retry, and only the winning
    // attempt's segment is returned.
    private fun appendSegment(factory: (orderIndex: Int) -> CorrectionSegment): CorrectionSegment {
        while (true) {
            val previous = mutableState.value
            val orderIndex = (previous.segments.maxOfOrNull { it.orderIndex } ?: -1) + 1
            val segment = factory(orderIndex)
            val updated = previous.copy(segments = previous.segments + segment)
            if (mutableState.compareAndSet(previous, updated)) {
                return segment
            }
        }
    }

    // The transform may run several times under contention, so it must depend only on the state it
    // receives.
    private fun updateState(transform: (CorrectionSessionState) -> CorrectionSessionState) {
        while (true) {
            val previous = mutableState.value
            if (mutableState.compareAndSet(previous, transform(previous))) {
                return
            }
        }
    }

    // Drops the entry only while it still belongs to the calling job.
    private suspend fun clearProcessingJobIfCurrent(itemID: String) {
        // With no Job in the context there is nothing to compare, so it returns.
        val currentJob = coroutineContext[Job] ?: return
        processingJobs.remove(itemID, currentJob)
    }

    // Gives the copy its own debugInfo object rather than the one a plain copy() would share.
    private fun CorrectionSegment.detachedCopy(): CorrectionSegment {
        return copy(debugInfo = debugInfo.copy())
    }

    // Integer division truncates, so 1_999_999 ns gives 1 ms and 2_500_000_000 ns gives 2500 ms.
    private fun elapsedMilliseconds(startedAtNanos: Long): Int {
        return ((System.nanoTime() - startedAtNanos) / 1_000_000).toInt()
    }

    // Updated carries the published segment and Unchanged carries the existing one. Callers act
    // only on Updated.
    private sealed class SegmentUpdateResult {
        data object NotFound : SegmentUpdateResult()
        data class Updated(val segment: CorrectionSegment) : SegmentUpdateResult()
        data class Unchanged(val segment: CorrectionSegment) : SegmentUpdateResult()
    }

    companion object {
        /**
         * The owner ID and the playback scope use the same raw value, "correction".
         */
        private val correctionOwnerID = AppAudioOwnerID("correction")
        private val correctionPlaybackScope = AudioPlaybackContextScope("correction")
        private const val correctionLanguageCode = "en"
        /**
         * Handed to the shared coordinator as the notice shown after a speech-inactivity stop.
         */
        const val inactivityTimeoutMessage = "检测到长时间未说话，已为您停止语法纠错"
        /**
         * Set as status and emitted after every correction or TTS failure that updates a segment.
         */
        const val serviceUnavailableMessage = "服务异常"

        private fun makeInitialState(
            recognitionState: RecognitionSessionState,
            isSpeechActive: Boolean,
            segments: List<CorrectionSegment>,
        ): CorrectionSessionState {
            return CorrectionSessionState(
                recognitionState = recognitionState,
                currentTranscript = null,
                inactivityNoticeMessage = null,
                segments = segments,
                isSpeechActive = isSpeechActive,
                statusMessage = null,
            )
        }
    }
}

/**
 * Logs one Info event in the Recognition domain. interrupted_by and stop_reason are appended after
 * the eight fixed fields only when non-null. session_id and context_scope both take the scope's
 * raw value, and generation is written as a decimal string.
 */
private fun logCorrectionSessionLifecycle(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    interruptedBy: String? = null,
    stopReason: String? = null
) {
    val extraFields = buildList {
        interruptedBy?.let { add(AppLogField.string("interrupted_by", it)) }
        stopReason?.let { add(AppLogField.string("stop_reason", it)) }
    }
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Recognition,
            level = AppLogLevel.Info,
            name = "纠错会话生命周期",
            message = "纠错会话生命周期已记录",
            fields = listOf(
                AppLogField.string("session_id", context.scope.rawValue),
                AppLogField.string("context_scope", context.scope.rawValue),
                AppLogField.string("generation", context.generation.toString()),
                AppLogField.string("stage", stage),
                AppLogField.string("result", result),
                AppLogField.string("reason_code", reasonCode),
                AppLogField.string("result_category", resultCategory),
                AppLogField.string("decision", decision)
            ) + extraFields
        )
    )
}

/**
 * Gives the failureStage strings used in processing-duration events.
 */
private val CorrectionFailureStage.processingDurationWireValue: String
    get() = when (this) {
        CorrectionFailureStage.Correction -> "correction"
        CorrectionFailureStage.TTS -> "tts"
    }

// Without a connected device there is no serial number to report.
private object DeviceIdentity {
    fun resolveDeviceSerialNumber(): String = ""
}
