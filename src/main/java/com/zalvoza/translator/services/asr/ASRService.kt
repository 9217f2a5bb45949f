/*
 * Coordinates one speech recognition session by joining a recognition client, two audio pipelines
 * and a lifecycle controller. A start checks preconditions and capture access, takes a new
 * generation number from the controller, rebinds the client event collector and pipelines to that
 * generation, connects the client and then suspends until the controller settles the startup
 * outcome. Client events carrying an outdated generation are dropped. The rest become lifecycle
 * effects or outgoing service events. Effects are applied one at a time under a mutex by an
 * executor that calls back into this class, and every outgoing event passes through emit, which
 * logs some kinds and pushes to a hot shared flow without suspending.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.AudioSpectrumAnalyzer
import com.zalvoza.translator.services.audio.core.AudioSpectrumAnalyzing
import com.zalvoza.translator.services.audio.core.PCM16kAudioConverter
import com.zalvoza.translator.services.network.NetworkReachabilityProviding
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default scope uses a SupervisorJob, so one failing child coroutine (collector, pipeline or
 * effect) does not cancel the others. startupTimeoutMillis, 8000 by default, is handed unchanged
 * to the lifecycle controller.
 */
class ASRService(
    private val audioInputProvider: AudioInputProvider,
    audioConverter: PCM16kAudioConverter = PCM16kAudioConverter(),
    private val client: ASRClientProtocol,
    private val capturePreflight: AudioCapturePreflightChecking,
    private val networkReachability: NetworkReachabilityProviding,
    spectrumAnalyzer: AudioSpectrumAnalyzing = AudioSpectrumAnalyzer(),
    startupTimeoutMillis: Long = 8_000L,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : ASRServiceProtocol {
    companion object {
        const val startRejectedMessage = "语音识别启动失败，请稍后重试"
        const val networkUnavailableMessage = "当前网络不可用，请检查网络后重试"
        const val startupTimeoutMessage = "连接超时，请检查网络后重试"

        // Maps the client's connection state to the initial session state of the service.
        private fun makeSessionState(state: ASRClientConnectionState): ASRSessionState =
            when (state) {
                // Both Idle and Disconnected collapse to Idle, so a client that already ended a
                // session gives a fresh service an idle state rather than a failed one.
                ASRClientConnectionState.Idle,
                is ASRClientConnectionState.Disconnected -> ASRSessionState.Idle

                ASRClientConnectionState.Connecting -> ASRSessionState.Starting

                is ASRClientConnectionState.Connected -> ASRSessionState.Running(state.sessionID)

                ASRClientConnectionState.Disconnecting -> ASRSessionState.Cleaning

                is ASRClientConnectionState.Failed -> ASRSessionState.Failed(state.message)
            }
    }

    /**
     * With replay 0, a collector that subscribes late sees no earlier events. The extra buffer of
     * 64 lets tryEmit succeed without suspending while slow collectors lag by up to 64 events.
     * With no collectors at all, an emitted event is simply not delivered.
     */
    private val mutableEvents = MutableSharedFlow<ASRServiceEvent>(replay = 0, extraBufferCapacity = 64)
    /**
     * A non-null job marks the client collector as bound, and bindCallbacks does nothing while it
     * is set.
     */
    private var eventJob: Job? = null
    /**
     * Seeding from the client's current connection state means a service built around an already
     * connected client reports Running instead of Idle.
     */
    private val lifecycleController = ASRServiceLifecycleController(
        initialSessionState = makeSessionState(client.connectionState),
        startupTimeoutMillis = startupTimeoutMillis,
        scope = scope
    )
    /**
     * The upload and spectrum pipelines share the same audio input provider and controller. Each
     * is started with the generation of the start that bound it.
     */
    private val audioUploadPipeline = ASRAudioUploadPipeline(
        audioInputProvider = audioInputProvider,
        audioConverter = audioConverter,
        lifecycleController = lifecycleController,
        client = client,
        scope = scope
    )
    private val audioSpectrumPipeline = ASRAudioSpectrumPipeline(
        audioInputProvider = audioInputProvider,
        lifecycleController = lifecycleController,
        spectrumAnalyzer = spectrumAnalyzer,
        emit = ::emit,
        scope = scope
    )
    /**
     * Serialises effect application so effects from startup failure, timeouts, stop and client
     * events never run concurrently in the executor.
     */
    private val effectMutex = Mutex()
    /**
     * The executor gets function references to this class's private helpers, so applying an effect
     * can stop audio, cancel subscriptions, emit events and finish cleanup without holding the
     * service itself.
     */
    private val effectExecutor = ASRServiceEffectExecutor(
        client = client,
        stopAudioPipelines = ::stopAudioPipelines,
        teardownSubscriptions = ::teardownSubscriptions,
        emit = ::emit,
        completeCleanup = lifecycleController::completeCleanup
    )

    override val eventFlow: SharedFlow<ASRServiceEvent> = mutableEvents

    init {
        // emit logs nothing for ConnectionStateChanged, so this callback is the only place state
        // transitions are logged.
        lifecycleController.onStateChange = { connectionState ->
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Asr,
                    level = AppLogLevel.Info,
                    event = "服务状态变化",
                    summary = "ASR服务状态已变化",
                    fields = connectionState.logFields()
                )
            )
            emit(ASRServiceEvent.ConnectionStateChanged(connectionState))
        }
        // The timeout callback does not act directly. It asks the controller for an effect, which
        // may decide nothing is needed, and then queues that effect behind the mutex.
        lifecycleController.onStartupTimeout = {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Asr,
                    level = AppLogLevel.Error,
                    event = "启动超时",
                    summary = "ASR服务启动超时",
                    fields = listOf(AppLogField.errorDetail(startupTimeoutMessage))
                )
            )
            enqueueEffect(lifecycleController.handleStartupTimeoutIfNeeded())
        }
        lifecycleController.onCleanupTimeout = {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Asr,
                    level = AppLogLevel.Warning,
                    event = "清理超时",
                    summary = "ASR服务清理超时"
                )
            )
            enqueueEffect(lifecycleController.handleCleanupTimeoutIfNeeded())
        }
    }

    override val connectionState: ASRSessionState
        get() = lifecycleController.connectionState

    override val isSpeechActive: Boolean
        get() = lifecycleController.isSpeechActive

    val isRunning: Boolean
        get() = lifecycleController.isRunning

    /**
     * Suspends across connection and startup, so callers wait for a settled outcome rather than
     * just a connect request.
     */
    override suspend fun start(sourceLanguage: String) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                event = "服务启动请求",
                summary = "ASR服务请求启动",
                fields = listOf(AppLogField.language(sourceLanguage))
            )
        )
        // Network status is read once and checked by the controller before capture access is
        // requested.
        lifecycleController.validateStartPreconditions(networkReachability.currentStatus)
        val preflightStatus = capturePreflight.requestCaptureAccess()
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                event = "采集预检完成",
                summary = "ASR音频采集预检完成",
                fields = listOf(AppLogField.string("预检状态", preflightStatus.toString()))
            )
        )
        // The returned generation tags the collector and both pipelines bound below. Handlers
        // compare it with the controller's current generation to ignore work left over from an
        // earlier start.
        val generation = lifecycleController.beginStart(preflightStatus)
        // This must come before bindCallbacks. That method returns early while an old collector
        // exists, and an old collector keeps the old generation, so every event from the new
        // connection would then be filtered out.
        teardownSubscriptions()
        bindCallbacks(generation)

        try {
            client.connect(sourceLanguage)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Asr,
                    level = AppLogLevel.Error,
                    event = "启动失败",
                    summary = "ASR服务启动失败",
                    fields = AppLogField.errorSummary(error)
                )
            )
            // Uses applyEffect and waits for it, rather than queueing, so the failure effect has
            // finished before the error is rethrown to the caller.
            applyEffect(
                lifecycleController.handleStartupFailure(
                    error = error,
                    generation = generation
                )
            )
            throw error
        }

        // The controller resolves this wait from a Connected event, a termination, a failure
        // effect or the startup timeout callback.
        lifecycleController.awaitStartupResult()
    }

    override fun stop() {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                event = "服务停止请求",
                summary = "ASR服务请求停止"
            )
        )
        // stop is not suspending, so the effect is queued and the method returns before it has
        // been applied.
        enqueueEffect(lifecycleController.performStop())
    }

    private fun bindCallbacks(generation: Int) {
        if (eventJob != null) return

        // UNDISPATCHED runs the coroutine in the caller's thread until collect first suspends, so
        // the subscription to client events exists before bindCallbacks returns and thus before
        // client.connect is called.
        eventJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            client.eventFlow.collect { event ->
                handleClientEvent(event = event, generation = generation)
            }
        }
        audioUploadPipeline.start(generation)
        audioSpectrumPipeline.start(generation)
    }

    private fun handleClientEvent(event: ASREvent, generation: Int) {
        // Events from a connection tied to an earlier generation are dropped here, including
        // connection state changes.
        if (!lifecycleController.isCurrentGeneration(generation)) return

        when (event) {
            is ASREvent.ConnectionStateChanged -> {
                when (val clientState = event.state) {
                    // Transitional client states change nothing here. Service state moves only
                    // through the controller's handling of Connected, Failed and Disconnected.
                    ASRClientConnectionState.Idle,
                    ASRClientConnectionState.Connecting,
                    ASRClientConnectionState.Disconnecting -> Unit

                    is ASRClientConnectionState.Connected -> {
                        enqueueEffect(
                            lifecycleController.handleClientConnected(
                                connectionState = clientState,
                                generation = generation
                            )
                        )
                    }

                    is ASRClientConnectionState.Failed,
                    is ASRClientConnectionState.Disconnected -> {
                        enqueueEffect(
                            lifecycleController.handleClientTerminated(
                                connectionState = clientState,
                                generation = generation
                            )
                        )
                    }
                }
            }

            is ASREvent.TranscriptPreviewUpdated -> {
                emit(ASRServiceEvent.TranscriptPreviewUpdated(event.transcript))
            }

            is ASREvent.TranscriptFinalized -> {
                updateSpeechActivity(false, generation)
                // A final transcript that is empty after trimming, for example only spaces, is
                // logged and dropped, but speech activity has already been cleared for it.
                if (event.transcript.text.trim().isNotEmpty()) {
                    emit(ASRServiceEvent.TranscriptFinalized(event.transcript))
                } else {
                    AppLogger.shared.log(
                        AppLogEvent(
                            domain = AppLogDomain.Asr,
                            level = AppLogLevel.Debug,
                            event = "空白最终转写已丢弃",
                            summary = "ASR空白最终转写已丢弃",
                            fields = listOf(AppLogField.asrItemID(event.transcript.itemID))
                        )
                    )
                }
            }

            is ASREvent.SpeechStarted -> {
                // Activity is updated before the event is emitted, so collectors see
                // SpeechActivityChanged(true) ahead of SpeechStarted.
                updateSpeechActivity(true, generation)
                emit(ASRServiceEvent.SpeechStarted(event.itemID, event.audioStartMS))
            }

            is ASREvent.SpeechStopped -> {
                updateSpeechActivity(false, generation)
                emit(ASRServiceEvent.SpeechStopped(event.itemID, event.audioEndMS))
            }

            ASREvent.SessionFinished -> {
                updateSpeechActivity(false, generation)
                emit(ASRServiceEvent.SessionFinished)
            }

            is ASREvent.TranscriptionFailed -> {
                updateSpeechActivity(false, generation)
                emit(ASRServiceEvent.TranscriptionFailed(event.failure))
            }

            is ASREvent.Error -> {
                updateSpeechActivity(false, generation)
                emit(ASRServiceEvent.Error(event.error))
            }
        }
    }

    /**
     * A change event is emitted only when the controller's updateSpeechActive returns true for
     * this value and generation, so the call is safe to repeat from every terminal client event.
     */
    private fun updateSpeechActivity(isActive: Boolean, generation: Int) {
        if (lifecycleController.updateSpeechActive(isActive = isActive, generation = generation)) {
            emit(ASRServiceEvent.SpeechActivityChanged(isActive))
        }
    }

    private fun stopAudioPipelines() {
        audioUploadPipeline.stop()
        audioSpectrumPipeline.stop()
    }

    /**
     * Clearing eventJob after cancelling is what lets the next bindCallbacks bind a fresh
     * collector for the new generation.
     */
    private fun teardownSubscriptions() {
        stopAudioPipelines()
        eventJob?.cancel()
        eventJob = null
    }

    /**
     * Spectrum updates, transcript previews and connection state changes are forwarded without a
     * log entry here. Other kinds log their identifiers, timings or error details before being
     * sent.
     */
    private fun emit(event: ASRServiceEvent) {
        when (event) {
            is ASRServiceEvent.SpeechActivityChanged -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Debug,
                        event = "语音活动变化",
                        summary = "ASR语音活动已变化",
                        fields = listOf(AppLogField.bool("正在说话", event.isActive))
                    )
                )
            }

            is ASRServiceEvent.AudioSpectrumUpdated -> Unit

            is ASRServiceEvent.TranscriptPreviewUpdated -> Unit

            is ASRServiceEvent.SpeechStarted -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        event = "语音开始已发送",
                        summary = "ASR语音开始事件已发送",
                        fields = listOf(
                            AppLogField.asrItemID(event.itemID),
                            AppLogField.durationMillis("音频开始毫秒", event.audioStartMS)
                        )
                    )
                )
            }

            is ASRServiceEvent.SpeechStopped -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        event = "语音结束已发送",
                        summary = "ASR语音结束事件已发送",
                        fields = listOf(
                            AppLogField.asrItemID(event.itemID),
                            AppLogField.durationMillis("音频结束毫秒", event.audioEndMS)
                        )
                    )
                )
            }

            is ASRServiceEvent.TranscriptFinalized -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        event = "最终转写已发送",
                        summary = "ASR最终转写事件已发送",
                        fields = listOf(
                            AppLogField.asrItemID(event.transcript.itemID),
                            AppLogField.contentLength("转写文本", event.transcript.text)
                        )
                    )
                )
            }

            is ASRServiceEvent.TranscriptionFailed -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Error,
                        event = "转写失败已发送",
                        summary = "ASR转写失败事件已发送",
                        fields = listOf(
                            AppLogField.asrItemID(event.failure.itemID),
                            AppLogField.string("错误类型", event.failure.error.type),
                            AppLogField.string("错误码", event.failure.error.code),
                            AppLogField.errorDetail(event.failure.error.message)
                        )
                    )
                )
            }

            is ASRServiceEvent.Error -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Error,
                        event = "服务错误已发送",
                        summary = "ASR服务错误事件已发送",
                        fields = listOf(
                            AppLogField.string("错误类型", event.error.type),
                            AppLogField.string("错误码", event.error.code),
                            AppLogField.errorDetail(event.error.message)
                        )
                    )
                )
            }

            is ASRServiceEvent.ConnectionStateChanged -> Unit

            ASRServiceEvent.SessionFinished -> {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        event = "会话结束已发送",
                        summary = "ASR会话结束事件已发送"
                    )
                )
            }
        }
        // tryEmit never suspends. If the 64-slot buffer is full for a slow collector it returns
        // false, and since the result is ignored, that event is lost.
        mutableEvents.tryEmit(event)
    }

    /**
     * The launched coroutine runs in the caller's thread until it first suspends, usually while
     * waiting for the mutex. The kotlinx Mutex is fair, so waiting effects are applied in the
     * order they reached the lock.
     */
    private fun enqueueEffect(effect: ASRServiceLifecycleEffect) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            applyEffect(effect)
        }
    }

    private suspend fun applyEffect(effect: ASRServiceLifecycleEffect) {
        effectMutex.withLock {
            effectExecutor.apply(effect)
        }
    }
}

/**
 * Builds log fields for a session state. Running also records the session ID, and Failed also
 * records the failure message.
 */
private fun ASRSessionState.logFields(): List<AppLogField> {
    return when (this) {
        ASRSessionState.Idle -> listOf(
            AppLogField.string("会话状态", "空闲")
        )

        ASRSessionState.Starting -> listOf(
            AppLogField.string("会话状态", "启动中")
        )

        is ASRSessionState.Running -> listOf(
            AppLogField.string("会话状态", "运行中"),
            AppLogField.asrSessionID(sessionID)
        )

        ASRSessionState.Cleaning -> listOf(
            AppLogField.string("会话状态", "清理中")
        )

        is ASRSessionState.Failed -> listOf(
            AppLogField.string("会话状态", "失败"),
            AppLogField.errorDetail(message)
        )
    }
}
