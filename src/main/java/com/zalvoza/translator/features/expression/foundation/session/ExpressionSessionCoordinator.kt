/*
 * Runs one expression screen's live session. It starts and stops speech recognition through an
 * ExpressionSpeechSession, turns recognition states and ASR events into updates on the adapter,
 * sends manual and automatic audio playback through the playback coordinator, and serializes
 * history writes and deletions. Speech events come back through callbacks handed to the speech
 * session, and playback events come through an observer registered at construction; both paths
 * write UI state only through the adapter. Automatic playback needs registerAutomaticPlayback for
 * an item before enqueueAutomaticPlayback, because the playback context is captured at
 * registration. Deletions first wait for all queued history writes, and cancel ends both the
 * speech session and the playback observation.
 */
package com.zalvoza.translator.features.expression.foundation.session

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryDeletionWorkflow
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating
import com.zalvoza.translator.services.audio.AudioPlaybackIntent
import com.zalvoza.translator.services.audio.AudioPlaybackObservation
import com.zalvoza.translator.services.audio.AudioPlaybackRequest
import com.zalvoza.translator.services.audio.CoordinatedAudioPlaybackEvent
import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionFailureSource
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.audio.utils.SpeechInactivityTimer
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileRemover

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The inactivity timeout and sleep function go only to the speech session; the default sleep
 * suspends the coroutine with delay.
 */
class ExpressionSessionCoordinator<Item : Any>(
    private val service: RecognitionSessionCoordinating,
    private val audioPlaybackCoordinator: AudioPlaybackCoordinating,
    internal val adapter: ExpressionSessionCoordinatorAdapter<Item>,
    private val scope: CoroutineScope,
    private val analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
    private val deviceSerialNumberProvider: () -> String? = { null },
    private val analyticsModeID: String? = null,
    speechInactivityTimeoutMillis: Long = SpeechInactivityTimer.DefaultTimeoutMillis,
    speechInactivitySleep: suspend (Long) -> Unit = { delay(it) },
) {
    companion object {
        /**
         * Generic message shown in place of any ASR failure text that is not in the preserved set.
         */
        const val serviceUnavailableMessage: String = "服务异常"

        /**
         * Audio and foreground-service failures keep their own message. An ASR failure keeps its
         * message only on an exact match with the preserved set; any other ASR text, including a
         * blank one, becomes serviceUnavailableMessage.
         */
        fun userFacingRecognitionFailureMessage(
            failure: RecognitionSessionState.Failed,
        ): String = when (failure.source) {
            RecognitionFailureSource.Audio -> failure.message
            RecognitionFailureSource.Asr -> if (preservedAsrFailureMessages.contains(failure.message)) {
                failure.message
            } else {
                serviceUnavailableMessage
            }

            RecognitionFailureSource.ForegroundService -> failure.message
        }

        /**
         * Matching uses whole-string equality, so a preserved message that gains extra text or
         * spacing falls back to the generic message.
         */
        private val preservedAsrFailureMessages: Set<String> = setOf(
            "当前网络不可用，请检查网络后重试",
            "连接超时，请检查网络后重试",
            "语音识别启动失败，请稍后重试",
        )
    }

    // Item whose preview transcript is currently shown; only events for this same item clear the
    // preview.
    private var activeTranscriptItemID: String? = null
    // Item whose speech is in progress; stop, finalization and failure events for other items
    // leave it unchanged.
    private var activeSpeechItemID: String? = null
    // Most recently launched history write; each new write joins this job first, which chains the
    // writes.
    private var historyPersistenceJob: Job? = null
    // tryEmit in presentError never suspends. With no collector the message is not kept, and once
    // 16 messages are buffered for a slow collector, further ones are dropped.
    private val mutableErrorMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val errorMessageFlow: SharedFlow<String> = mutableErrorMessages
    val isPlaybackAvailable: Boolean = true

    // Routes the inactivity timeout, recognition session events and raw ASR service events back
    // into this coordinator's handlers.
    private val expressionSpeechSession: ExpressionSpeechSession = ExpressionSpeechSession(
        service = service,
        scope = scope,
        inactivityTimeoutMillis = speechInactivityTimeoutMillis,
        sleep = speechInactivitySleep,
        onInactivityTimeout = ::handleSpeechInactivityTimeoutIfNeeded,
        onRecognitionSessionEvent = ::applyRecognitionSessionEvent,
        onServiceEvent = ::apply,
    )
    // Playback context captured for each item when its automatic slot is registered. Automatic
    // requests use this stored context instead of the current one, and the entries are removed
    // when that context is invalidated.
    private val playbackContextByItemID: MutableMap<String, AudioPlaybackContext> = mutableMapOf()
    // Registered once at construction; the returned observation is kept so cancel can stop
    // delivery of playback events.
    private val playbackObservation: AudioPlaybackObservation =
        audioPlaybackCoordinator.addPlaybackEventObserver(
            scope = scope,
            observer = ::applyAudioPlaybackEvent,
        )

    // Starts only from Idle or Failed. In Starting, Running or Cleaning the call is logged as
    // blocked and returns without touching the session.
    suspend fun startRecognition(sourceLanguage: String?) {
        when (adapter.getRecognitionState()) {
            RecognitionSessionState.Idle,
            is RecognitionSessionState.Failed,
            -> Unit
            is RecognitionSessionState.Starting,
            is RecognitionSessionState.Running,
            is RecognitionSessionState.Cleaning,
            -> {
                logExpressionBusinessAction(
                    stage = "session_start",
                    result = "skipped",
                    reasonCode = "session_start_skipped_active",
                    resultCategory = "skipped",
                    decision = "block",
                    context = adapter.playbackContext(),
                    suppressedBy = "recognition_state",
                )
                return
            }
        }
        logExpressionBusinessAction(
            stage = "session_start",
            result = "requested",
            reasonCode = "session_started",
            resultCategory = "started",
            decision = "proceed",
            context = adapter.playbackContext(),
        )
        // Clears any previous inactivity notice before the new session begins; start errors are
        // sent to applyStartFailure.
        adapter.setInactivityNotice(null)
        expressionSpeechSession.startRecognition(
            sourceLanguage = sourceLanguage,
            onStartFailure = ::applyStartFailure,
        )
    }

    // Stops recognition only if it is active, stops and clears all playback, then invalidates the
    // current playback context so queued automatic playback registered under it can no longer be
    // enqueued.
    fun stopRecognition() {
        logExpressionBusinessAction(
            stage = "session_cleanup",
            result = "requested",
            reasonCode = "session_cleanup_requested",
            resultCategory = "cleanup",
            decision = "proceed",
            context = adapter.playbackContext(),
            stopReason = "user_manual",
        )
        expressionSpeechSession.stopRecognitionIfActive(adapter.getRecognitionState())
        audioPlaybackCoordinator.stopAndClear()
        invalidateCurrentPlaybackContext()
    }

    // Unlike stopRecognition, this leaves playback and the playback context alone and writes no
    // log.
    fun forceStopRecognition() {
        expressionSpeechSession.stopRecognitionIfActive(adapter.getRecognitionState())
    }

    fun dismissInactivityNotice() {
        adapter.setInactivityNotice(null)
    }

    // Manual playback always uses the current context. The request is null only when the item has
    // no audio path, and in that case the call is logged as suppressed.
    fun playAudio(forItemID: String) {
        val request = makePlaybackRequest(
            itemID = forItemID,
            intent = AudioPlaybackIntent.Manual,
        )
        if (request == null) {
            logExpressionBusinessAction(
                stage = "manual_action",
                result = "suppressed",
                reasonCode = "manual_action_suppressed",
                resultCategory = "skipped",
                decision = "block",
                context = adapter.playbackContext(),
                itemId = forItemID,
                suppressedBy = "playback_request",
            )
            return
        }
        logExpressionBusinessAction(
            stage = "manual_action",
            result = "requested",
            reasonCode = "manual_action_requested",
            resultCategory = "requested",
            decision = "proceed",
            context = request.context,
            itemId = forItemID,
            playbackTraceId = request.playbackTraceID,
        )

        // runCatching also catches coroutine cancellation, so CancellationException is rethrown.
        // Any other failure resets the item's audio to Idle and shows the error.
        runCatching {
            audioPlaybackCoordinator.playManual(request)
            // Analytics is recorded only when a mode ID was supplied and playManual did not throw;
            // a null serial number is sent as an empty string.
            analyticsModeID?.let { modeID ->
                analyticsTracker.trackHistoryAudioPlayClicked(
                    deviceSerialNumber = deviceSerialNumberProvider().orEmpty(),
                    modeID = modeID,
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            adapter.setPlaybackStateForItemAudio(
                request.itemID,
                request.filePath,
                ExpressionSessionPlaybackState.Idle,
            )
            presentError(error.message ?: error.toString())
        }
    }

    // Stops all playback but keeps the current context valid, so automatic playback can still be
    // enqueued afterwards.
    fun stopPlayback() {
        logExpressionBusinessAction(
            stage = "manual_action",
            result = "requested",
            reasonCode = "manual_action_requested",
            resultCategory = "requested",
            decision = "proceed",
            context = adapter.playbackContext(),
            stopReason = "user_manual",
        )
        audioPlaybackCoordinator.stopAndClear()
    }

    // Calling this again for the same item overwrites its stored context with the current one.
    fun registerAutomaticPlayback(
        forItemID: String,
        orderKey: Int,
    ) {
        val context = adapter.playbackContext()
        playbackContextByItemID[forItemID] = context
        audioPlaybackCoordinator.registerAutomaticPlaybackSlot(
            context = context,
            itemID = forItemID,
            orderKey = orderKey,
        )
    }

    // The request is null when the item has no audio path or was never registered or has been
    // discarded or invalidated. The deferral log then falls back to the current context if no
    // stored one exists.
    fun enqueueAutomaticPlayback(forItemID: String) {
        val request = makePlaybackRequest(
            itemID = forItemID,
            intent = AudioPlaybackIntent.Automatic,
        )
        if (request == null) {
            logExpressionBusinessAction(
                stage = "automatic_action",
                result = "deferred",
                reasonCode = "automatic_action_deferred",
                resultCategory = "deferred",
                decision = "defer",
                context = playbackContextByItemID[forItemID] ?: adapter.playbackContext(),
                itemId = forItemID,
                deferredReason = "missing_playback_context_or_audio",
            )
            return
        }
        logExpressionBusinessAction(
            stage = "automatic_action",
            result = "requested",
            reasonCode = "automatic_action_deferred",
            resultCategory = "deferred",
            decision = "defer",
            context = request.context,
            itemId = forItemID,
            playbackTraceId = request.playbackTraceID,
            deferredReason = "playback_queue",
        )

        // A false result means the coordinator did not take the request, so the item is reset to
        // Idle just as it is on a thrown error.
        runCatching {
            audioPlaybackCoordinator.enqueueAutomatic(request)
        }.onSuccess { isEnqueued ->
            if (!isEnqueued) {
                adapter.setPlaybackStateForItemAudio(
                    request.itemID,
                    request.filePath,
                    ExpressionSessionPlaybackState.Idle,
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            adapter.setPlaybackStateForItemAudio(
                request.itemID,
                request.filePath,
                ExpressionSessionPlaybackState.Idle,
            )
            presentError(error.message ?: error.toString())
        }
    }

    // Does nothing for an item with no stored context. The mapping is removed before the
    // coordinator call, so the mapping is gone even if that call fails.
    fun discardAutomaticPlayback(forItemID: String) {
        val context = playbackContextByItemID.remove(forItemID) ?: return
        runCatching {
            audioPlaybackCoordinator.discardAutomaticPlaybackSlot(context, forItemID)
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            presentError(error.message ?: error.toString())
        }
    }

    // Empty lists start no job. Each job joins the one before it, so upserts of A and then B write
    // A first. A failure is passed to handlePersistenceFailure inside the job, so the next job's
    // join still returns and the chain continues.
    fun enqueueHistoryUpsert(items: List<Item>) {
        if (items.isEmpty()) return
        val previousJob = historyPersistenceJob
        historyPersistenceJob = scope.launch {
            // Writes run one after another in the order they were enqueued.
            previousJob?.join()
            try {
                adapter.persistItems(items)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                adapter.handlePersistenceFailure(error)
            }
        }
    }

    // Joining only the newest job is enough, because that job waits on every earlier one. Writes
    // enqueued after this call starts are not awaited.
    suspend fun awaitHistoryPersistenceCompletion() {
        historyPersistenceJob?.join()
    }

    // Waits for pending history writes before the workflow inspects the items. Playback stop and
    // audio file removal follow the outcome even when no item was deleted, and in that case false
    // is returned. Any non-cancellation error is shown and yields false.
    suspend fun <Store : Any> deleteItem(
        id: String,
        workflow: ExpressionHistoryDeletionWorkflow<Item, Store, String>,
        store: Store,
        audioFileRemover: PersistenceAudioFileRemover,
    ): Boolean {
        logExpressionBusinessAction(
            stage = "session_cleanup",
            result = "requested",
            reasonCode = "session_cleanup_requested",
            resultCategory = "cleanup",
            decision = "proceed",
            context = adapter.playbackContext(),
            itemId = id,
            stopReason = "user_manual",
        )
        awaitHistoryPersistenceCompletion()

        return try {
            val outcome = workflow.deleteItem(
                id = id,
                items = adapter.currentItems(),
                store = store,
            )
            if (outcome.shouldStopPlayback) {
                audioPlaybackCoordinator.stopAndClear()
            }
            audioFileRemover.deleteAudioFiles(outcome.audioPathsToDelete)

            val deletedItemID = outcome.deletedItemID ?: return false
            adapter.removeItem(deletedItemID)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            presentError(error.message ?: error.toString())
            false
        }
    }

    // An empty history returns false right away without waiting on writes. Otherwise the items are
    // read again after the wait. True is returned whether or not the outcome clears the items from
    // the adapter.
    suspend fun <Store : Any> deleteAllHistory(
        workflow: ExpressionHistoryDeletionWorkflow<Item, Store, String>,
        store: Store,
        audioFileRemover: PersistenceAudioFileRemover,
    ): Boolean {
        if (adapter.currentItems().isEmpty()) {
            logExpressionBusinessAction(
                stage = "session_cleanup",
                result = "skipped",
                reasonCode = "session_cleanup_requested",
                resultCategory = "skipped",
                decision = "block",
                context = adapter.playbackContext(),
                stopReason = "user_manual",
                skippedStage = "empty_history",
            )
            return false
        }
        logExpressionBusinessAction(
            stage = "session_cleanup",
            result = "requested",
            reasonCode = "session_cleanup_requested",
            resultCategory = "cleanup",
            decision = "proceed",
            context = adapter.playbackContext(),
            stopReason = "user_manual",
        )
        awaitHistoryPersistenceCompletion()

        return try {
            val outcome = workflow.deleteAllItems(
                items = adapter.currentItems(),
                store = store,
            )
            if (outcome.shouldStopPlayback) {
                audioPlaybackCoordinator.stopAndClear()
            }
            audioFileRemover.deleteAudioFiles(outcome.audioPathsToDelete)
            if (outcome.clearsAllItems) {
                adapter.removeAllItems()
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            presentError(error.message ?: error.toString())
            false
        }
    }

    // Does not stop playback or cancel queued history writes.
    fun cancel() {
        expressionSpeechSession.cancel()
        playbackObservation.cancel()
    }

    // Only the transcript item that was last previewed has its preview cleared on finalize, stop
    // or failure. Spectrum updates are shown only while the adapter reports active speech;
    // otherwise the idle snapshot is shown.
    internal fun apply(event: ASRServiceEvent) {
        when (event) {
            is ASRServiceEvent.ConnectionStateChanged -> Unit
            is ASRServiceEvent.SpeechActivityChanged -> applySpeechActivity(event.isActive)
            is ASRServiceEvent.TranscriptPreviewUpdated -> {
                activeTranscriptItemID = event.transcript.itemID
                adapter.applyPreviewMetadata(event.transcript)
                adapter.setCurrentTranscript(event.transcript.text)
            }
            is ASRServiceEvent.TranscriptFinalized -> {
                clearCurrentTranscriptIfNeeded(event.transcript.itemID)
                clearSpeechTrackingIfNeeded(event.transcript.itemID)
                adapter.handleFinalTranscript(event.transcript)
            }
            is ASRServiceEvent.SpeechStarted -> {
                activeSpeechItemID = event.itemID
            }
            is ASRServiceEvent.SpeechStopped -> {
                clearCurrentTranscriptIfNeeded(event.itemID)
                clearSpeechTrackingIfNeeded(event.itemID)
            }
            is ASRServiceEvent.AudioSpectrumUpdated -> {
                if (adapter.getIsSpeechActive()) {
                    adapter.setAudioSpectrum(event.spectrum)
                } else {
                    adapter.setAudioSpectrum(AudioSpectrumSnapshot.idle)
                }
            }
            ASRServiceEvent.SessionFinished -> clearEphemeralState()
            is ASRServiceEvent.TranscriptionFailed -> {
                clearCurrentTranscriptIfNeeded(event.failure.itemID)
                clearSpeechTrackingIfNeeded(event.failure.itemID)
            }
            is ASRServiceEvent.Error -> {
                // A service error drops speech tracking but leaves the preview transcript in
                // place.
                activeSpeechItemID = null
            }
        }
    }

    // Only state changes act here.
    fun applyRecognitionSessionEvent(event: RecognitionSessionEvent) {
        when (event) {
            is RecognitionSessionEvent.StateChanged -> applyRecognitionState(event.state)
            // ASR events reach apply through the speech session's service-event callback.
            is RecognitionSessionEvent.AsrEvent -> Unit
        }
    }

    // The adapter receives the new state before any side effects run. Idle, Failed and Cleaning
    // first mark processing items as interrupted and queue their persistence, then clear the
    // transient state. Starting also clears leftovers from an earlier session.
    private fun applyRecognitionState(recognitionState: RecognitionSessionState) {
        adapter.setRecognitionState(recognitionState)
        when (recognitionState) {
            RecognitionSessionState.Idle -> {
                interruptProcessingItems()
                clearEphemeralState()
                adapter.setStatusMessage(null)
            }
            is RecognitionSessionState.Failed -> {
                interruptProcessingItems()
                clearEphemeralState()
                // Audio-source failures show no error, and the existing status message is kept.
                if (recognitionState.source == RecognitionFailureSource.Audio) {
                    return
                }
                presentError(userFacingRecognitionFailureMessage(recognitionState))
            }
            is RecognitionSessionState.Running -> adapter.setStatusMessage(null)
            is RecognitionSessionState.Starting -> {
                adapter.setStatusMessage(null)
                clearEphemeralState()
            }
            is RecognitionSessionState.Cleaning -> {
                logExpressionBusinessAction(
                    stage = "session_cleanup",
                    result = "requested",
                    reasonCode = "session_interrupted_context_invalidated",
                    resultCategory = "interrupted",
                    decision = "proceed",
                    context = adapter.playbackContext(),
                    interruptedBy = "context_invalidation",
                    stopReason = "context_invalidation",
                )
                interruptProcessingItems()
                clearEphemeralState()
            }
        }
    }

    // Copies the service's current state straight into the adapter.
    internal fun applyStartFailure(error: Throwable) {
        adapter.setRecognitionState(service.state.value)
        clearEphemeralState()
        presentError(error.message ?: error.toString())
    }

    // Persists whatever items the adapter changed; if it changed none, enqueueHistoryUpsert
    // ignores the empty list.
    private fun interruptProcessingItems() {
        enqueueHistoryUpsert(adapter.interruptProcessingItems())
    }

    // Drops events from another context, for example one invalidated by stopRecognition, and
    // events whose file no longer matches the item's current audio path. A failure message is
    // shown only when the adapter accepted the state change.
    internal fun applyAudioPlaybackEvent(event: CoordinatedAudioPlaybackEvent) {
        val request = event.request
        if (request.context != adapter.playbackContext()) {
            return
        }
        if (adapter.audioPathForItemID(request.itemID) != request.filePath) {
            return
        }

        val nextState = when (event) {
            is CoordinatedAudioPlaybackEvent.Started -> ExpressionSessionPlaybackState.Playing
            is CoordinatedAudioPlaybackEvent.Finished -> ExpressionSessionPlaybackState.Idle
            is CoordinatedAudioPlaybackEvent.Stopped -> ExpressionSessionPlaybackState.Idle
            is CoordinatedAudioPlaybackEvent.Failed -> ExpressionSessionPlaybackState.Idle
        }
        if (!adapter.setPlaybackStateForItemAudio(request.itemID, request.filePath, nextState)) {
            return
        }
        if (event is CoordinatedAudioPlaybackEvent.Failed) {
            presentError(event.message)
        }
    }

    // Returns null without an audio path, and for automatic intent also without a stored context.
    // A missing order key becomes 0.
    private fun makePlaybackRequest(
        itemID: String,
        intent: AudioPlaybackIntent,
    ): AudioPlaybackRequest? {
        val filePath = adapter.audioPathForItemID(itemID) ?: return null
        val context = when (intent) {
            AudioPlaybackIntent.Automatic -> playbackContextByItemID[itemID] ?: return null
            AudioPlaybackIntent.Manual -> adapter.playbackContext()
        }
        return AudioPlaybackRequest(
            context = context,
            itemID = itemID,
            orderKey = adapter.audioOrderKeyForItemID(itemID) ?: 0,
            filePath = filePath,
            intent = intent,
            playbackTraceID = adapter.playbackTraceIDForItemID(itemID),
        )
    }

    // Removes every item entry that points at the invalidated context, so later automatic enqueues
    // for those items produce no request.
    private fun invalidateCurrentPlaybackContext() {
        val context = adapter.playbackContext()
        logExpressionBusinessAction(
            stage = "context_invalidation",
            result = "requested",
            reasonCode = "context_invalidation",
            resultCategory = "cleanup",
            decision = "proceed",
            context = context,
            stopReason = "context_invalidation",
        )
        audioPlaybackCoordinator.invalidateContext(context)
        playbackContextByItemID.entries.removeAll { it.value == context }
    }

    // Trims before use; for example "  boom \n" shows and emits "boom". A blank message clears the
    // status and emits nothing.
    private fun presentError(message: String) {
        val trimmedMessage = message.trim()
        if (trimmedMessage.isEmpty()) {
            adapter.setStatusMessage(null)
            return
        }
        adapter.setStatusMessage(trimmedMessage)
        mutableErrorMessages.tryEmit(trimmedMessage)
    }

    // Resets the tracking IDs and all transient speech UI, but leaves the status message and the
    // recognition state untouched.
    private fun clearEphemeralState() {
        activeTranscriptItemID = null
        activeSpeechItemID = null
        adapter.setCurrentTranscript(null)
        adapter.clearModeSpecificEphemeralState()
        adapter.setIsSpeechActive(false)
        adapter.setAudioSpectrum(AudioSpectrumSnapshot.idle)
    }

    // A null item ID matches only when no preview is tracked.
    private fun clearCurrentTranscriptIfNeeded(itemID: String?) {
        if (itemID != activeTranscriptItemID) return
        activeTranscriptItemID = null
        adapter.setCurrentTranscript(null)
    }

    // Ending speech also resets the spectrum, so a stale level is not left showing.
    private fun applySpeechActivity(isSpeechActive: Boolean) {
        adapter.setIsSpeechActive(isSpeechActive)
        if (!isSpeechActive) {
            adapter.setAudioSpectrum(AudioSpectrumSnapshot.idle)
        }
    }

    private fun clearSpeechTrackingIfNeeded(itemID: String?) {
        if (itemID != activeSpeechItemID) return
        activeSpeechItemID = null
    }

    // Acts only while Running: it sets the adapter's notice text and then stops the service. The
    // notice is cleared on the next start or by dismissInactivityNotice.
    internal fun handleSpeechInactivityTimeoutIfNeeded() {
        if (adapter.getRecognitionState() !is RecognitionSessionState.Running) {
            return
        }
        adapter.setInactivityNotice(adapter.inactivityNoticeMessage)
        service.stop()
    }
}

/**
 * Always writes the eight base fields and appends each optional field only when it is non-null.
 * session_id and context_scope both carry the context's scope value. The event is logged at Info
 * level in the Audio domain.
 */
private fun logExpressionBusinessAction(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    itemId: String? = null,
    playbackTraceId: String? = null,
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
    )
    itemId?.let { fields.add(AppLogField.string("item_id", it)) }
    playbackTraceId?.let { fields.add(AppLogField.string("playback_trace_id", it)) }
    interruptedBy?.let { fields.add(AppLogField.string("interrupted_by", it)) }
    suppressedBy?.let { fields.add(AppLogField.string("suppressed_by", it)) }
    stopReason?.let { fields.add(AppLogField.string("stop_reason", it)) }
    skippedStage?.let { fields.add(AppLogField.string("skipped_stage", it)) }
    blockedStage?.let { fields.add(AppLogField.string("blocked_stage", it)) }
    deferredReason?.let { fields.add(AppLogField.string("deferred_reason", it)) }
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Audio,
            level = AppLogLevel.Info,
            name = "表达会话业务动作",
            message = "表达会话业务动作已记录",
            fields = fields,
        )
    )
}
