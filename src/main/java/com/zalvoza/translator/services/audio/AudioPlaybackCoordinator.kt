/*
 * Serializes audio playback for one player. An immediate or manual request interrupts everything,
 * while automatic requests wait in per-context slots and play one at a time in orderKey order.
 * Public calls run on AudioEventSerialQueue through runSync, and player callbacks are posted to
 * the same queue, so every mutable field is used only on that queue's thread. Each start mints a
 * fresh AudioPlaybackToken, and player events whose token or file path differ from the current
 * playback are ignored. Finished, Stopped and Failed clear the current playback, emit a
 * coordinated event, then advance the queue.
 */
package com.zalvoza.translator.services.audio

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * scope runs the continuation-delay coroutines; by default it uses Main.immediate with a
 * SupervisorJob. automaticContinuationDelayMillis gives the pause in milliseconds before the next
 * automatic item once an automatic item finishes; 0 or less means no pause.
 */
internal class AudioPlaybackCoordinator(
    private val player: AppAudioPlaying,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val automaticContinuationDelayMillis: (AudioPlaybackContext) -> Long = { 0L },
) : AudioPlaybackCoordinating {
    // Pairs the request being played with the token that start minted for it; apply matches player
    // events against both.
    private data class CurrentPlayback(
        val request: AudioPlaybackRequest,
        val token: AudioPlaybackToken,
    )

    // Reserved position for one item in a context. request stays null until enqueueAutomatic
    // supplies audio, and a null-request slot at the head of its context holds that whole context
    // back.
    private data class AutomaticSlot(
        val itemID: String,
        val orderKey: Int,
        var request: AudioPlaybackRequest?,
    )

    // Owns the single thread on which every field below is read and written.
    internal val serialQueue = AudioEventSerialQueue("AudioPlaybackCoordinator")

    private var playbackEventHandler: ((CoordinatedAudioPlaybackEvent) -> Unit)? = null
    // Keyed by a random UUID per registration; the insertion order is the order in which emit
    // calls observers.
    private val eventObservers = linkedMapOf<String, (CoordinatedAudioPlaybackEvent) -> Unit>()
    // Per-context slots keyed by itemID. A context stays here only while it has a slot;
    // removeAutomaticSlot and the clear methods keep this map in step with contextOrder.
    private val automaticSlots = linkedMapOf<AudioPlaybackContext, MutableMap<String, AutomaticSlot>>()
    // Contexts in the order they first queued something; the earliest context whose head slot has
    // audio plays next.
    private val contextOrder = mutableListOf<AudioPlaybackContext>()
    // Contexts refused for new slots and requests. Nothing in this class removes an entry, and a
    // new generation of the same scope is a different key, so it is accepted.
    private val invalidatedContexts = mutableSetOf<AudioPlaybackContext>()
    private var currentPlayback: CurrentPlayback? = null
    // Token of a playback this coordinator stopped itself, kept until the player reports an event
    // for that token.
    private var suppressedQueueAdvanceToken: AudioPlaybackToken? = null
    // Non-null while a delayed continuation waits; startNextAutomaticIfPossible starts nothing
    // during that time.
    private var pendingAutomaticContinuationJob: Job? = null

    override var onPlaybackEvent: ((CoordinatedAudioPlaybackEvent) -> Unit)?
        get() {
            // The handler is read through runSync so the read is ordered with writes made by
            // queued work.
            var handler: ((CoordinatedAudioPlaybackEvent) -> Unit)? = null
            serialQueue.runSync { handler = playbackEventHandler }
            return handler
        }
        set(value) {
            serialQueue.runSync { playbackEventHandler = value }
        }

    // Player callbacks may arrive on any thread, so they are posted rather than run in place. A
    // callback fired on the queue thread during a coordinator call, such as from stopPlayback,
    // runs only after that call's block returns.
    init {
        player.onPlaybackEvent = { event ->
            serialQueue.post {
                apply(event)
            }
        }
    }

    // Binds the registration to the scope's Job, so the observer is removed when the job
    // completes. The returned handle acts once: it disposes the completion handler and then
    // unregisters. The scope must carry a Job.
    override fun addPlaybackEventObserver(scope: CoroutineScope, observer: (CoordinatedAudioPlaybackEvent) -> Unit): AudioPlaybackObservation {
        lateinit var observation: AudioPlaybackObservation
        serialQueue.runSync { observation = registerPlaybackEventObserver(observer) }
        val job = requireNotNull(scope.coroutineContext[Job]) { "Audio playback observer scope must include a Job" }
        // invokeOnCompletion runs the handler at once for a job that has already completed, so a
        // finished scope unregisters immediately.
        val handle = job.invokeOnCompletion {
            observation.cancel()
        }
        return object : AudioPlaybackObservation {
            private var active = true

            override fun cancel() {
                if (!active) return
                active = false
                handle.dispose()
                observation.cancel()
            }
        }
    }

    // Must run on the queue thread. Its cancel uses runSync, which runs inline when called from
    // inside an emit and otherwise blocks until the queue has removed the entry.
    private fun registerPlaybackEventObserver(observer: (CoordinatedAudioPlaybackEvent) -> Unit): AudioPlaybackObservation {
        val id = UUID.randomUUID().toString()
        eventObservers[id] = observer
        return object : AudioPlaybackObservation {
            private var active = true

            override fun cancel() {
                if (!active) return
                active = false
                serialQueue.runSync { eventObservers.remove(id) }
            }
        }
    }

    // Reserves an item's position before its audio exists, so later items of the same context
    // cannot play ahead of it. An invalidated context or an itemID that is already present is
    // logged and ignored, and a duplicate keeps the first orderKey. No start is attempted, because
    // a new slot has no request yet.
    override fun registerAutomaticPlaybackSlot(
        context: AudioPlaybackContext,
        itemID: String,
        orderKey: Int,
    ) = serialQueue.runSync {
        if (invalidatedContexts.contains(context)) {
            logQueueEvent(
                name = "自动播放槽位被跳过",
                message = "音频自动播放槽位被跳过",
                context = context,
                itemID = itemID,
                orderKey = orderKey,
                stage = "playback_skipped",
                result = "skipped",
                reasonCode = "playback_skipped_invalid_context",
                resultCategory = "skipped",
                decision = "drop_slot",
                skippedStage = "slot_register",
            )
            return@runSync
        }
        // The context joins contextOrder before its slot map is created, so its priority is fixed
        // by its first slot or request.
        recordContextOrderIfNeeded(context)
        val slots = automaticSlots.getOrPut(context) { linkedMapOf() }
        if (slots.containsKey(itemID)) {
            logQueueEvent(
                name = "自动播放槽位重复",
                message = "音频自动播放槽位重复",
                context = context,
                itemID = itemID,
                orderKey = orderKey,
                stage = "playback_skipped",
                result = "skipped",
                reasonCode = "playback_skipped_duplicate_slot",
                resultCategory = "skipped",
                decision = "drop_duplicate_slot",
                skippedStage = "slot_register",
            )
            return@runSync
        }
        slots[itemID] = AutomaticSlot(itemID, orderKey, null)
        logQueueEvent(
            name = "自动播放槽位已注册",
            message = "音频自动播放槽位已注册",
            context = context,
            itemID = itemID,
            orderKey = orderKey,
            stage = "playback_queue",
            result = "passed",
            reasonCode = "playback_queued",
            resultCategory = "queued",
            decision = "register_slot",
        )
    }

    // Drops a reserved slot whose audio will not come; orderKey is read first only for the log.
    // Removing a head slot can unblock its context, which is why a start is attempted at the end.
    override fun discardAutomaticPlaybackSlot(
        context: AudioPlaybackContext,
        itemID: String,
    ) = serialQueue.runSync {
        val orderKey = automaticSlots[context]?.get(itemID)?.orderKey
        removeAutomaticSlot(context, itemID)
        logQueueEvent(
            name = "自动播放槽位已丢弃",
            message = "音频自动播放槽位已丢弃",
            context = context,
            itemID = itemID,
            orderKey = orderKey,
            stage = "playback_skipped",
            result = "skipped",
            reasonCode = "playback_skipped_invalid_context",
            resultCategory = "skipped",
            decision = "discard_slot",
            skippedStage = "slot_waiting",
        )
        startNextAutomaticIfPossible()
    }

    // Fills the item's slot with the request, creating the slot if none was registered. Returns
    // false only for an invalidated context. A second request for an itemID still queued replaces
    // the first. Playback starts right away only when nothing is playing and no continuation delay
    // is pending.
    override fun enqueueAutomatic(request: AudioPlaybackRequest): Boolean {
        var accepted = false
        serialQueue.runSync {
            if (invalidatedContexts.contains(request.context)) {
                logRequestEvent(
                    name = "自动播放已跳过",
                    message = "音频自动播放已跳过",
                    request = request,
                    level = AppLogLevel.Debug,
                    stage = "playback_skipped",
                    result = "skipped",
                    reasonCode = "playback_skipped_invalid_context",
                    resultCategory = "skipped",
                    decision = "drop_request",
                    skippedStage = "enqueue",
                )
                accepted = false
                return@runSync
            }
            recordContextOrderIfNeeded(request.context)
            val slots = automaticSlots.getOrPut(request.context) { linkedMapOf() }
            // getOrPut keeps an existing slot's orderKey; only a slot created here takes
            // request.orderKey.
            val slot = slots.getOrPut(request.itemID) { AutomaticSlot(request.itemID, request.orderKey, null) }
            slot.request = request
            val isIdle = currentPlayback == null
            accepted = true
            logRequestEvent(
                name = "自动播放已入队",
                message = "音频自动播放已入队",
                request = request,
                stage = "playback_queue",
                result = "passed",
                reasonCode = "playback_queued",
                resultCategory = "queued",
                decision = if (isIdle) "start_if_idle" else "wait_current_playback",
                deferredReason = if (isIdle) null else "current_playback_active",
                queuedCount = getQueuedRequestCount(),
            )
            startNextAutomaticIfPossible()
        }
        return accepted
    }

    // Clears queued slots in every context and any pending delay, stops the current playback, then
    // starts this request. Stopping first records the old token as suppressed. A Stopped callback
    // that stopPlayback fires on this thread is posted, so it runs after start and no longer
    // matches the new token. An exception from start reaches the caller through runSync.
    override fun playImmediate(request: AudioPlaybackRequest) = serialQueue.runSync {
        logRequestEvent(
            name = "播放请求立即执行",
            message = "音频播放请求立即执行",
            request = request,
            stage = "playback_entry",
            result = "requested",
            reasonCode = "playback_requested",
            resultCategory = "start",
            decision = "play_immediate",
            interruptedBy = if (currentPlayback == null) null else "playback_interrupted_by_manual",
            queuedCount = getQueuedRequestCount(),
        )
        stopAndClearInternal(
            reasonCode = "playback_interrupted_by_manual",
            stopReason = "manual_playback_override",
            interruptedBy = "manual_playback",
        )
        start(request)
    }

    // Manual requests follow the immediate path, including clearing the whole automatic queue.
    override fun playManual(request: AudioPlaybackRequest) = playImmediate(request)

    // Empties queued slots in all contexts and cancels a pending continuation. The current
    // playback keeps running and invalidated contexts stay invalid.
    override fun clearQueue() = serialQueue.runSync {
        clearQueueInternal()
    }

    // The queue is left empty, so nothing else starts after this stop.
    override fun stopAndClear() = serialQueue.runSync {
        stopAndClearInternal(
            reasonCode = "playback_interrupted_stop",
            stopReason = "user_stop_or_session_stop",
            interruptedBy = "stop_and_clear",
        )
    }

    override fun clearQueued(context: AudioPlaybackContext) = serialQueue.runSync {
        clearQueuedInternal(context)
    }

    // Clears only this context's queue and stops the current playback only when it belongs to the
    // same context. After the stop, the next ready item from another context starts with no
    // continuation delay. The stopped token is marked as suppressed.
    override fun stopAndClear(context: AudioPlaybackContext) = serialQueue.runSync {
        clearQueuedInternal(context)
        // clearQueuedInternal may already have tried a start, but that does nothing while
        // currentPlayback is set; the stop below frees the player.
        if (currentPlayback?.request?.context != context) return@runSync
        val active = currentPlayback ?: return@runSync
        suppressedQueueAdvanceToken = active.token
        currentPlayback = null
        logRequestEvent(
            name = "播放请求按上下文停止",
            message = "音频播放请求按上下文停止",
            request = active.request,
            token = active.token,
            stage = "playback_interrupted",
            result = "stopped",
            reasonCode = "playback_interrupted_context",
            resultCategory = "interrupted",
            decision = "stop_context",
            stopReason = "context_invalidated",
            interruptedBy = "context_stop",
        )
        emit(CoordinatedAudioPlaybackEvent.Stopped(active.request, active.token))
        player.stopPlayback()
        startNextAutomaticIfPossible()
    }

    // Refuses future slots and requests for the context and drops its queued ones; a playback
    // already running in it is left to finish.
    override fun invalidateContext(context: AudioPlaybackContext) = serialQueue.runSync {
        invalidatedContexts += context
        clearQueuedInternal(context)
    }

    // Returns after every task submitted to the queue before this call has run.
    internal fun waitForIdleForTesting() = serialQueue.waitUntilIdle()

    // Starts the next ready automatic item only when idle with no delay pending. The slot is
    // removed before start, so a start that throws moves on to a different item instead of
    // retrying this one.
    private fun startNextAutomaticIfPossible() {
        if (pendingAutomaticContinuationJob != null || currentPlayback != null) return
        val request = popNextEligibleAutomaticRequest() ?: return
        start(request)
    }

    // Called when an automatic item finishes. The delay comes from the context of the item that is
    // next at this moment. The item started after the delay is popped afresh, so slots added
    // meanwhile with a lower orderKey or in an earlier context win. Example: with a 300 ms delay
    // for context A, A's next ready item starts about 300 ms after the previous one finished.
    private fun startNextAutomaticAfterConfiguredDelayIfNeeded() {
        if (pendingAutomaticContinuationJob != null || currentPlayback != null) return
        val request = peekNextEligibleAutomaticRequest() ?: return
        val delayMillis = automaticContinuationDelayMillis(request.context)
        if (delayMillis <= 0L) {
            startNextAutomaticIfPossible()
            return
        }
        logRequestEvent(
            name = "自动播放延迟续播",
            message = "音频自动播放将延迟续播",
            request = request,
            extraFields = listOf(AppLogField.durationMillis("延迟毫秒", delayMillis)),
            stage = "playback_queue",
            result = "deferred",
            reasonCode = "playback_deferred_queue_delay",
            resultCategory = "deferred",
            decision = "delay_queue_advance",
            deferredReason = "automatic_continuation_delay",
            elapsedMillis = delayMillis,
        )
        // The wait runs on scope, not on the queue thread, and hands control back through post.
        // Cancelling the job during delay means the post never happens.
        pendingAutomaticContinuationJob = scope.launch {
            delay(delayMillis)
            serialQueue.post {
                pendingAutomaticContinuationJob = null
                startNextAutomaticIfPossible()
            }
        }
    }

    // Resetting to null lets startNextAutomaticIfPossible start something again right away.
    private fun cancelPendingAutomaticContinuation() {
        pendingAutomaticContinuationJob?.cancel()
        pendingAutomaticContinuationJob = null
    }

    // Walks contexts in contextOrder and looks only at each context's first slot in order; a head
    // slot without a request skips its whole context. Example: A holds slots 1 (waiting) and 2
    // (ready), B holds 5 (ready); A is skipped, and B's item 5 is returned and removed.
    private fun popNextEligibleAutomaticRequest(): AudioPlaybackRequest? {
        for (context in contextOrder.toList()) {
            val slots = automaticSlots[context] ?: continue
            val nextSlot = orderedSlots(slots).firstOrNull() ?: continue
            val request = nextSlot.request ?: continue
            removeAutomaticSlot(context, nextSlot.itemID)
            return request
        }
        return null
    }

    // Uses the same selection as the pop but leaves the slot in place. It picks the delay and
    // tells which context a pending delay is for.
    private fun peekNextEligibleAutomaticRequest(): AudioPlaybackRequest? {
        for (context in contextOrder) {
            val slots = automaticSlots[context] ?: continue
            val nextSlot = orderedSlots(slots).firstOrNull() ?: continue
            return nextSlot.request ?: continue
        }
        return null
    }

    // Sorts by orderKey, then by itemID as a string. Example: (2, "b"), (1, "z"), (1, "a") sort to
    // a, z, b.
    private fun orderedSlots(slots: Map<String, AutomaticSlot>): List<AutomaticSlot> =
        slots.values.sortedWith(compareBy<AutomaticSlot> { it.orderKey }.thenBy { it.itemID })

    // Removing a context's last slot also drops it from contextOrder, so the context loses its
    // place and rejoins at the end if it queues again.
    private fun removeAutomaticSlot(context: AudioPlaybackContext, itemID: String) {
        val slots = automaticSlots[context] ?: return
        slots.remove(itemID)
        if (slots.isEmpty()) {
            automaticSlots.remove(context)
            contextOrder.removeAll { it == context }
        }
    }

    // A fresh token is minted and currentPlayback is set before the player is called, so events
    // reported for this start match it. If playAudio throws while this playback is still current,
    // the playback is cleared and logged. An AppAudioPlaybackError counts as a prepare failure,
    // anything else as a target failure. A Failed event is then emitted, the next automatic item
    // is tried and the error is rethrown.
    private fun start(request: AudioPlaybackRequest) {
        val token = AudioPlaybackToken()
        currentPlayback = CurrentPlayback(request, token)
        logRequestEvent(
            name = "播放目标已选择",
            message = "音频播放目标已选择",
            request = request,
            token = token,
            stage = "playback_target_select",
            result = "passed",
            reasonCode = "playback_target_selected",
            resultCategory = "passed",
            decision = "use_player_target",
        )
        logRequestEvent(
            name = "播放开始请求",
            message = "音频播放开始请求",
            request = request,
            token = token,
            stage = "playback_start",
            result = "requested",
            reasonCode = "playback_requested",
            resultCategory = "start",
            decision = "invoke_player",
        )
        try {
            player.playAudio(request.filePath, token, request.playbackTraceID)
        } catch (error: Throwable) {
            // Cleanup is skipped when a reentrant call during playAudio has already replaced or
            // cleared this playback.
            if (currentPlayback?.token == token && currentPlayback?.request == request) {
                currentPlayback = null
                val isPlaybackError = error is AppAudioPlaybackError
                val stage = if (isPlaybackError) "playback_failed" else "playback_target_select"
                val reasonCode = if (isPlaybackError) "playback_failed_prepare" else "playback_target_unavailable"
                val stopReason = if (isPlaybackError) "prepare_or_start_failed" else "target_unavailable_or_session_failed"
                val blockedStage = if (isPlaybackError) "player_prepare" else "target_select"
                logRequestEvent(
                    name = "播放启动失败",
                    message = "音频播放启动失败",
                    request = request,
                    token = token,
                    level = AppLogLevel.Error,
                    extraFields = AppLogField.errorSummary(error),
                    stage = stage,
                    result = "failed",
                    reasonCode = reasonCode,
                    resultCategory = "failed",
                    decision = "player_throw",
                    stopReason = stopReason,
                    blockedStage = blockedStage,
                )
                emit(
                    CoordinatedAudioPlaybackEvent.Failed(
                        request = request,
                        token = token,
                        message = error.message ?: error.toString(),
                    ),
                )
                startNextAutomaticIfPossible()
            }
            // The throw happens whether or not cleanup ran, so the public caller sees every player
            // exception.
            throw error
        }
    }

    // Runs on the queue thread for each player event. With no current playback, or with a token or
    // file path that differs from it, the event is dropped and only clears a matching suppressed
    // token. Started only forwards the event. Finished, Stopped and Failed clear currentPlayback
    // before emitting, so observers that call back into the coordinator find it idle.
    private fun apply(event: AppAudioPlaybackEvent) {
        val active = currentPlayback
        if (active == null) {
            logIgnoredPlaybackEvent(event, "当前没有活跃播放")
            consumeSuppressedQueueAdvanceIfNeeded(event.token)
            return
        }
        if (event.token != active.token || event.filePath != active.request.filePath) {
            logIgnoredPlaybackEvent(event, "播放令牌或文件不匹配")
            consumeSuppressedQueueAdvanceIfNeeded(event.token)
            return
        }
        val request = active.request

        when (event) {
            is AppAudioPlaybackEvent.Started -> {
                logRequestEvent(
                    name = "播放已开始",
                    message = "音频播放已开始",
                    request = request,
                    token = active.token,
                    stage = "playback_start",
                    result = "passed",
                    reasonCode = "playback_started",
                    resultCategory = "passed",
                    decision = "player_started",
                )
                emit(CoordinatedAudioPlaybackEvent.Started(request, active.token))
            }
            is AppAudioPlaybackEvent.Finished -> {
                currentPlayback = null
                logRequestEvent(
                    name = "播放完成",
                    message = "音频播放完成",
                    request = request,
                    token = active.token,
                    stage = "playback_complete",
                    result = "passed",
                    reasonCode = "playback_completed",
                    resultCategory = "success",
                    decision = "complete",
                    stopReason = "completed",
                )
                emit(CoordinatedAudioPlaybackEvent.Finished(request, active.token))
                // Only a finished automatic item waits for the continuation delay; a finished
                // manual item, and every Stopped or Failed below, moves on at once.
                advanceQueueIfNeeded(active.token, waitForContinuationDelay = request.intent == AudioPlaybackIntent.Automatic)
            }
            is AppAudioPlaybackEvent.Stopped -> {
                currentPlayback = null
                logRequestEvent(
                    name = "播放已停止",
                    message = "音频播放已停止",
                    request = request,
                    token = active.token,
                    stage = "playback_interrupted",
                    result = "stopped",
                    reasonCode = "playback_interrupted_stop",
                    resultCategory = "interrupted",
                    decision = "player_stopped",
                    stopReason = "stop_or_cancel",
                    interruptedBy = "player_stop",
                )
                emit(CoordinatedAudioPlaybackEvent.Stopped(request, active.token))
                advanceQueueIfNeeded(active.token, waitForContinuationDelay = false)
            }
            is AppAudioPlaybackEvent.Failed -> {
                currentPlayback = null
                val token = active.token
                // A message containing "route" in any case is logged as a route-change
                // interruption rather than a player failure; the emitted Failed event is the same
                // either way. Example: "Audio route changed" gives reason
                // playback_interrupted_route_change.
                val stage = if (event.message.contains("route", ignoreCase = true)) "playback_interrupted" else "playback_failed"
                val reasonCode = if (event.message.contains("route", ignoreCase = true)) "playback_interrupted_route_change" else "playback_failed_player"
                val result = "failed"
                val stopReason = if (event.message.contains("route", ignoreCase = true)) "audio_route_changed" else "player_failed"
                val interruptedBy = if (event.message.contains("route", ignoreCase = true)) "audio_route_change" else null
                logRequestEvent(
                    name = "播放失败",
                    message = "音频播放失败",
                    request = request,
                    token = token,
                    level = AppLogLevel.Error,
                    extraFields = listOf(AppLogField.errorDetail(event.message)),
                    stage = stage,
                    result = result,
                    reasonCode = reasonCode,
                    resultCategory = "failed",
                    decision = "player_failed_event",
                    stopReason = stopReason,
                    interruptedBy = interruptedBy,
                )
                emit(
                    CoordinatedAudioPlaybackEvent.Failed(
                        request = request,
                        token = active.token,
                        message = event.message,
                    ),
                )
                advanceQueueIfNeeded(active.token, waitForContinuationDelay = false)
            }
        }
    }

    // Calls the handler first, then observers in registration order. Both are taken as snapshots,
    // so an observer that cancels itself or registers another during the callback does not disturb
    // this pass.
    private fun emit(event: CoordinatedAudioPlaybackEvent) {
        val snapshotHandler = playbackEventHandler
        snapshotHandler?.invoke(event)
        val snapshotObservers = eventObservers.values.toList()
        for (observer in snapshotObservers) {
            observer(event)
        }
    }

    // A matching suppressed token is consumed and the skip logged instead of advancing; otherwise
    // the delayed or the immediate path is chosen.
    private fun advanceQueueIfNeeded(completedToken: AudioPlaybackToken, waitForContinuationDelay: Boolean) {
        if (suppressedQueueAdvanceToken == completedToken) {
            suppressedQueueAdvanceToken = null
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Audio,
                    level = AppLogLevel.Debug,
                    name = "队列推进已抑制",
                    message = "音频播放队列推进已抑制",
                    fields = playbackDiagnosticFields(
                        token = completedToken,
                        playbackTarget = player.playbackTarget,
                        stage = "playback_queue",
                        result = "skipped",
                        reasonCode = "playback_suppressed_queue_advance",
                        resultCategory = "skipped",
                        decision = "suppress_queue_advance",
                    ) + AppLogField.string("stop_reason", "stale_playback_token"),
                ),
            )
            return
        }
        if (waitForContinuationDelay) {
            startNextAutomaticAfterConfiguredDelayIfNeeded()
        } else {
            startNextAutomaticIfPossible()
        }
    }

    // Leaves currentPlayback and invalidatedContexts untouched.
    private fun clearQueueInternal() {
        cancelPendingAutomaticContinuation()
        automaticSlots.clear()
        contextOrder.clear()
    }

    // Empties the queue first, so nothing can be picked up after the stop. If something is
    // playing, it records the token as suppressed, clears the playback and emits Stopped, and only
    // then asks the player to stop. No next item is started, so playImmediate can start its own
    // request straight after.
    private fun stopAndClearInternal(
        reasonCode: String,
        stopReason: String,
        interruptedBy: String,
    ) {
        clearQueueInternal()
        val active = currentPlayback ?: return
        suppressedQueueAdvanceToken = active.token
        currentPlayback = null
        logRequestEvent(
            name = "播放请求停止并清空",
            message = "音频播放请求停止并清空",
            request = active.request,
            token = active.token,
            stage = "playback_interrupted",
            result = "stopped",
            reasonCode = reasonCode,
            resultCategory = "interrupted",
            decision = "stop_and_clear",
            stopReason = stopReason,
            interruptedBy = interruptedBy,
        )
        emit(CoordinatedAudioPlaybackEvent.Stopped(active.request, active.token))
        player.stopPlayback()
    }

    // The pending delay is cancelled only when the item it waits for belongs to the cleared
    // context. Example: a delay is pending for A's next item when clearQueued(A) runs. The delay
    // is cancelled and, if the player is idle, B's ready head starts at once. A delay pending for
    // B's item keeps running and nothing starts here.
    private fun clearQueuedInternal(context: AudioPlaybackContext) {
        val nextSlot = peekNextEligibleAutomaticRequest()
        if (nextSlot?.context == context) {
            cancelPendingAutomaticContinuation()
        }
        // Slots are discarded whether reserved or filled, and both collections drop the context
        // together.
        automaticSlots.remove(context)
        contextOrder.removeAll { it == context }
        if (pendingAutomaticContinuationJob == null) {
            startNextAutomaticIfPossible()
        }
    }

    // Clears the suppression once the stale event for that token shows up, so a suppressed token
    // is used at most once.
    private fun consumeSuppressedQueueAdvanceIfNeeded(token: AudioPlaybackToken) {
        if (suppressedQueueAdvanceToken == token) {
            suppressedQueueAdvanceToken = null
        }
    }

    private fun recordContextOrderIfNeeded(context: AudioPlaybackContext) {
        if (!contextOrder.contains(context)) {
            contextOrder.add(context)
        }
    }

    // Counts filled slots only; reserved placeholders are left out. Example: A with one ready and
    // one waiting slot, plus B with one ready slot, gives 2.
    private fun getQueuedRequestCount(): Int =
        automaticSlots.values.sumOf { slots -> slots.values.count { it.request != null } }

    // Slot events carry no request, so playback_trace_id is null and payload_length is 0. Repeats
    // are throttled under one key per scope, generation and itemID.
    private fun logQueueEvent(
        name: String,
        message: String,
        context: AudioPlaybackContext,
        itemID: String,
        orderKey: Int?,
        stage: String,
        result: String,
        reasonCode: String,
        resultCategory: String,
        decision: String? = null,
        skippedStage: String? = null,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Audio,
                level = AppLogLevel.Debug,
                name = name,
                message = message,
                fields = listOfNotNull(
                    AppLogField.string("playback_trace_id", null),
                    AppLogField.string("stage", stage),
                    AppLogField.string("result", result),
                    AppLogField.string("reason_code", reasonCode),
                    AppLogField.string("result_category", resultCategory),
                    AppLogField.string("播放范围", context.scope.rawValue),
                    AppLogField.string("session_id", context.scope.rawValue),
                    AppLogField.long("播放代次", context.generation),
                    AppLogField.string("条目ID", itemID),
                    AppLogField.string("item_id", itemID),
                    orderKey?.let { AppLogField.int("播放顺序", it) },
                    AppLogField.string("playback_target", player.playbackTarget.playbackTarget),
                    AppLogField.string("device_kind", player.playbackTarget.deviceKind),
                    decision?.let { AppLogField.string("decision", it) },
                    skippedStage?.let { AppLogField.string("skipped_stage", it) },
                    AppLogField.payloadLength("payload_length", 0),
                ),
                throttle = AppLogThrottle.PerKey("audio.slot.${context.scope.rawValue}.${context.generation}.$itemID", 1000L),
            ),
        )
    }

    // Fields come from the request-based playbackDiagnosticFields, with extraFields appended after
    // them.
    private fun logRequestEvent(
        name: String,
        message: String,
        request: AudioPlaybackRequest,
        token: AudioPlaybackToken? = null,
        level: AppLogLevel = AppLogLevel.Info,
        extraFields: List<AppLogField> = emptyList(),
        stage: String = "playback_entry",
        result: String = "requested",
        reasonCode: String = "playback_requested",
        resultCategory: String = "start",
        decision: String? = null,
        stopReason: String? = null,
        interruptedBy: String? = null,
        suppressedBy: String? = null,
        deferredReason: String? = null,
        skippedStage: String? = null,
        blockedStage: String? = null,
        queuedCount: Int? = null,
        elapsedMillis: Long? = null,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Audio,
                level = level,
                name = name,
                message = message,
                fields = playbackDiagnosticFields(
                    request = request,
                    stage = stage,
                    result = result,
                    reasonCode = reasonCode,
                    resultCategory = resultCategory,
                    playbackTarget = player.playbackTarget,
                    token = token,
                    decision = decision,
                    stopReason = stopReason,
                    interruptedBy = interruptedBy,
                    suppressedBy = suppressedBy,
                    deferredReason = deferredReason,
                    skippedStage = skippedStage,
                    blockedStage = blockedStage,
                    queuedCount = queuedCount,
                    elapsedMillis = elapsedMillis,
                ) + extraFields,
            ),
        )
    }

    // Throttled per reason only, so ignored events for different tokens with the same reason share
    // one key.
    private fun logIgnoredPlaybackEvent(event: AppAudioPlaybackEvent, reason: String) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Audio,
                level = AppLogLevel.Debug,
                name = "播放事件已忽略",
                message = "音频播放事件已忽略",
                fields = listOf(
                    AppLogField.string("忽略原因", reason),
                    AppLogField.string("播放令牌", event.token.id),
                    AppLogField.contentLength("文件路径", event.filePath),
                ),
                throttle = AppLogThrottle.PerKey("audio.playback.ignored.$reason", 1000L),
            ),
        )
    }
}

private val AudioPlaybackIntent.logLabel: String
    get() = when (this) {
        AudioPlaybackIntent.Manual -> "手动"
        AudioPlaybackIntent.Automatic -> "自动"
    }

/**
 * Automatic playback is logged with audio_source "tts", manual playback with "manual".
 */
private val AudioPlaybackIntent.audioSource: String
    get() = when (this) {
        AudioPlaybackIntent.Manual -> "manual"
        AudioPlaybackIntent.Automatic -> "tts"
    }

/**
 * Token-only variant for logs that have no request, such as the suppressed queue advance.
 */
internal fun playbackDiagnosticFields(
    token: AudioPlaybackToken,
    playbackTarget: AppAudioPlaybackTarget,
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String? = null,
    suppressedBy: String? = null,
): List<AppLogField> =
    listOfNotNull(
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("播放令牌", token.id),
        AppLogField.string("playback_target", playbackTarget.playbackTarget),
        AppLogField.string("device_kind", playbackTarget.deviceKind),
        decision?.let { AppLogField.string("decision", it) },
        suppressedBy?.let { AppLogField.string("suppressed_by", it) },
    )

/**
 * codec is the text after the last '.' of the file path, or "unknown" when there is none; for
 * example a.mp3 gives mp3. payload_length is the path's character count. Optional arguments left
 * null add no field, because listOfNotNull drops them.
 */
internal fun playbackDiagnosticFields(
    request: AudioPlaybackRequest,
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    playbackTarget: AppAudioPlaybackTarget,
    token: AudioPlaybackToken? = null,
    decision: String? = null,
    stopReason: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    deferredReason: String? = null,
    skippedStage: String? = null,
    blockedStage: String? = null,
    queuedCount: Int? = null,
    elapsedMillis: Long? = null,
): List<AppLogField> =
    listOfNotNull(
        AppLogField.string("playback_trace_id", request.playbackTraceID),
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("播放范围", request.context.scope.rawValue),
        AppLogField.string("session_id", request.context.scope.rawValue),
        AppLogField.long("播放代次", request.context.generation),
        AppLogField.string("条目ID", request.itemID),
        AppLogField.string("item_id", request.itemID),
        AppLogField.int("播放顺序", request.orderKey),
        AppLogField.string("播放意图", request.intent.logLabel),
        AppLogField.string("audio_source", request.intent.audioSource),
        AppLogField.contentLength("file_path", request.filePath),
        AppLogField.string("codec", request.filePath.substringAfterLast('.', "unknown")),
        AppLogField.string("playback_target", playbackTarget.playbackTarget),
        AppLogField.string("device_kind", playbackTarget.deviceKind),
        token?.let { AppLogField.string("播放令牌", it.id) },
        decision?.let { AppLogField.string("decision", it) },
        stopReason?.let { AppLogField.string("stop_reason", it) },
        interruptedBy?.let { AppLogField.string("interrupted_by", it) },
        suppressedBy?.let { AppLogField.string("suppressed_by", it) },
        deferredReason?.let { AppLogField.string("deferred_reason", it) },
        skippedStage?.let { AppLogField.string("skipped_stage", it) },
        blockedStage?.let { AppLogField.string("blocked_stage", it) },
        queuedCount?.let { AppLogField.count("queued_count", it) },
        elapsedMillis?.let { AppLogField.durationMillis("elapsed_ms", it) },
        AppLogField.payloadLength("payload_length", request.filePath.length),
    )
