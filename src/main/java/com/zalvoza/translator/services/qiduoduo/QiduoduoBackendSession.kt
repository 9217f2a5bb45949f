/*
 * Runs one streaming speech-translation session against the Qiduoduo backend over an OkHttp
 * WebSocket. start() checks network, capture access and the API key, then authenticates and sends
 * the mode's init message, then pumps microphone PCM from a ring buffer up as binary frames. Text
 * events from the socket are parsed in the listener and routed by handleJSON into recognition
 * events (events) and business events (backendEvents). Binary frames go to handleAudio, which
 * writes each turn's downlink PCM to a WAV file and forwards it to the streaming hub. Each start
 * bumps a generation counter that every callback, coroutine and capture event captures; work whose
 * generation is no longer the latest, or whose socket has been cleared, is dropped, and the
 * socket, leases, sequence counters and per-turn maps are updated under one lock. cleanup() tears
 * a generation down in a fixed order and ends in Idle, and failures after the socket exists run
 * cleanup before fail(), so Failed is the state left behind.
 */
package com.zalvoza.translator.services.qiduoduo

import com.zalvoza.translator.services.asr.ASRServerError
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.asr.ASRSessionState
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.asr.ASRTranscriptPreview
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.services.network.NetworkReachabilityProviding
import com.zalvoza.translator.services.network.NetworkReachabilityStatus
import com.zalvoza.translator.services.network.NetworkRequestDiagnosticTag
import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsWebSocketListener
import com.zalvoza.translator.services.recognition.JieliCaptureChannel
import com.zalvoza.translator.services.recognition.JieliCaptureEvent
import com.zalvoza.translator.services.recognition.JieliCaptureLease
import com.zalvoza.translator.services.recognition.Pcm16RingBuffer
import com.zalvoza.translator.services.recognition.NoopRecognitionForegroundServiceKeeper
import com.zalvoza.translator.services.recognition.RecognitionFailureSource
import com.zalvoza.translator.services.recognition.RecognitionForegroundServiceKeeping
import com.zalvoza.translator.services.recognition.RecognitionForegroundServiceLease
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Used as both the event name and the message of the ProcessingDuration log written for each
 * model-timing event.
 */
const val QIDUODUO_MODEL_TIMING_MESSAGE = "服务端模型耗时"

/** 单个启多多后端 WebSocket 会话，负责协议、音频和生命周期。 */
class QiduoduoBackendSession(
    private val baseURL: String,
    private val apiKey: String,
    initialMode: QiduoduoTranslationMode,
    private val capturePreflight: AudioCapturePreflightChecking,
    private val captureChannel: JieliCaptureChannel,
    private val networkReachability: NetworkReachabilityProviding,
    private val audioDirectory: File,
    private val streamingHub: QiduoduoStreamingAudioHub,
    private val turnTimeline: QiduoduoTurnTimeline = QiduoduoTurnTimeline(),
    private val ttsSpeedProvider: suspend () -> Double = { 1.0 },
    private val deviceSerialNumberProvider: () -> String = { "" },
    private val foregroundServiceKeeper: RecognitionForegroundServiceKeeping = NoopRecognitionForegroundServiceKeeper,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val client: OkHttpClient =
        OkHttpClient
            .Builder()
            .pingInterval(sendPingIntervalSeconds, TimeUnit.SECONDS)
            .build(),
    private val gson: Gson = Gson(),
) : RecognitionSessionCoordinating,
    QiduoduoBackendEventProviding,
    QiduoduoBackendModeSelecting {
    // The 30 s interval drives both OkHttp's protocol pings and the JSON ping loop, authentication
    // waits up to 10 s, and sent and received audio are logged on the first frame and then every
    // 50th.
    companion object {
        private const val sendPingIntervalSeconds = 30L
        private const val pingIntervalMilliseconds = sendPingIntervalSeconds * 1_000L
        private const val authTimeoutMilliseconds = 10_000L
        private const val audioLogInterval = 50L
        private const val receivedAudioLogInterval = audioLogInterval

        /** 序列号按 16 位无符号整数回卷。 */
        private const val sequenceModulo = 65_536
    }

    // Current lifecycle state; publishState and fail also mirror each change onto eventsFlow as a
    // StateChanged event.
    private val stateFlow = MutableStateFlow<RecognitionSessionState>(RecognitionSessionState.Idle)
    // Carries state changes and ASR events; tryEmit with 256 extra slots never suspends the socket
    // or capture threads, and an emission that finds the buffer full while a subscriber lags is
    // dropped without notice.
    private val eventsFlow =
        MutableSharedFlow<RecognitionSessionEvent>(
            extraBufferCapacity = 256,
        )
    // Business events for turn handling; unlike eventsFlow, a full buffer here is logged by
    // publishBackendEvent.
    private val backendEventsFlow =
        MutableSharedFlow<QiduoduoBackendEvent>(
            extraBufferCapacity = 256,
        )

    override val state: StateFlow<RecognitionSessionState> = stateFlow.asStateFlow()
    override val events: SharedFlow<RecognitionSessionEvent> = eventsFlow.asSharedFlow()
    override val backendEvents: SharedFlow<QiduoduoBackendEvent> = backendEventsFlow.asSharedFlow()

    // Guards the socket, leases, generation, sequence counters and per-turn maps, which are
    // touched from the caller of start, OkHttp listener threads, capture callbacks and scope
    // coroutines.
    private val lock = Any()
    // Read only when start builds the init message; selectQiduoduoMode changes it only while the
    // session is Idle or Failed.
    private var mode = initialMode
    // Incremented once by each start; listeners, loops and capture events compare their captured
    // value against it to ignore work from an older session.
    private var generation = 0L
    // Both leases are stored by start only after it confirms the generation and socket are
    // unchanged; cleanup takes and releases them and sets them to null, so each stored lease is
    // released once.
    private var captureLease: JieliCaptureLease? = null
    private var foregroundLease: RecognitionForegroundServiceLease? = null
    // Non-null from the moment start stores the new socket until cleanup closes it; isCurrent
    // treats null as not current, which is how the pump loop, ping loop and listener callbacks of
    // a torn-down session stop acting.
    private var socket: WebSocket? = null
    private var pingJob: Job? = null
    // Set from the authenticated reply's session_id and used only in log fields; start and cleanup
    // reset it to null.
    private var backendSessionID: String? = null
    // Start time of the current generation; sendPCM derives each uplink frame's millisecond delta
    // from it.
    private var startedAtMillis = 0L
    // Next uplink sequence number, reset to 0 by start and wrapped to 16 bits in sendPCM.
    private var sequence = 0
    // Turn whose SpeechStarted has been emitted and whose final transcript has not yet arrived;
    // null between turns.
    private var activeTranscriptionTurnID: String? = null
    // Open WAV writers keyed by turn ID, in insertion order; an entry lives from the first
    // audio-started event or audio frame of a turn until the turn is finished, interrupted,
    // discarded or the session is torn down.
    private val turnAudios = linkedMapOf<String, TurnAudio>()
    // Turns whose audio was stopped, interrupted or discarded; handleAudio drops late frames for
    // them, and start and cleanup clear the set.
    private val closedTurnIDs = linkedSetOf<String>()
    // Per-turn receive counters used in logs; entries are not removed when a turn ends, only when
    // start or cleanup clears the map.
    private val audioReceiveStatsByTurn = linkedMapOf<String, AudioReceiveStats>()

    // Written by the start coroutine and read on OkHttp listener threads without the lock, hence
    // volatile; it holds the init message's translation_mode, or the mode's class name when that
    // is absent.
    @Volatile
    private var turnTimelineModeLabel: String? = null

    // Connection-wide totals reset by start but not by cleanup, so cleanup's final log can still
    // report the sent and received byte counts.
    private var sentAudioFrames = 0L
    private var sentAudioBytes = 0L
    private var receivedAudioFrames = 0L
    private var receivedAudioBytes = 0L
    // Last downlink audio sequence across all turns of the connection, used to detect gaps; null
    // until the first accepted frame after start.
    private var lastReceivedAudioSequence: Int? = null
    // Last sequence seen on a text event; the next event's difference from it is logged as a gap
    // when it is not exactly 1.
    private var lastServerEventSequence: Long? = null

    // Capture events carry the generation the capture was acquired with; they act only when that
    // generation is still the latest and the session is Running, so a late event from an earlier
    // capture cannot touch a newer session.
    init {
        captureChannel.onEvent = { eventGeneration, event ->
            val currentSession =
                synchronized(lock) {
                    eventGeneration == generation && stateFlow.value is RecognitionSessionState.Running
                }
            if (currentSession) {
                when (event) {
                    is JieliCaptureEvent.Spectrum -> {
                        emit(ASRServiceEvent.AudioSpectrumUpdated(event.spectrum))
                    }

                    // Teardown runs on the scope in this order: cleanup ends in Idle, then fail
                    // sets Failed, so observers see the failure last.
                    JieliCaptureEvent.DeviceDisconnected -> {
                        scope.launch {
                            cleanup(eventGeneration)
                            fail(
                                message = "杰理设备已断开",
                                source = RecognitionFailureSource.Audio,
                                code = "device_disconnected",
                            )
                        }
                    }

                    is JieliCaptureEvent.Failed -> {
                        // Same order as a disconnect, passing the capture failure's message and
                        // its code, or an empty code when it has none.
                        scope.launch {
                            cleanup(eventGeneration)
                            fail(
                                message = event.failure.message,
                                source = RecognitionFailureSource.Audio,
                                code = event.failure.code.orEmpty(),
                            )
                        }
                    }
                }
            }
        }
    }

    // Requests while Starting, Running or Cleaning are ignored without notice; an accepted mode
    // takes effect at the next start.
    override fun selectQiduoduoMode(nextMode: QiduoduoTranslationMode) {
        synchronized(lock) {
            if (stateFlow.value is RecognitionSessionState.Idle || stateFlow.value is RecognitionSessionState.Failed) {
                mode = nextMode
            }
        }
    }

    // Brings a session from Idle or Failed to Running; a call in any other state returns at once.
    // Preflight failures (network, capture access, key, URL) only call fail, since nothing has
    // been opened yet. Once the socket exists, any exception leads to cleanup of this generation,
    // and fail is skipped when stop or a listener failure has already taken the generation down.
    override suspend fun start(sourceLanguage: String?) {
        if (state.value !is RecognitionSessionState.Idle && state.value !is RecognitionSessionState.Failed) return
        if (networkReachability.currentStatus != NetworkReachabilityStatus.Available) {
            fail(
                message = "当前网络不可用，请检查网络后重试",
                source = RecognitionFailureSource.Asr,
                code = "network_unavailable",
            )
            return
        }
        val captureStatus = capturePreflight.requestCaptureAccess()
        val captureUnavailable = captureStatus as? AudioCapturePreflightStatus.Unavailable
        if (captureUnavailable != null) {
            fail(captureUnavailable.message, RecognitionFailureSource.Audio, "capture_unavailable")
            return
        }

        // The return inside getOrElse leaves start itself, after fail has reported the unresolved
        // key as configuration_unavailable.
        val resolvedAPIKey =
            runCatching { AISecretsRuntimeAPIKey.resolve(apiKey) }
                .getOrElse { error ->
                    fail(
                        message = error.message ?: "后端密钥不可用",
                        source = RecognitionFailureSource.Asr,
                        code = "configuration_unavailable",
                    )
                    return
                }
        // Only whether the resolved key is non-empty is logged, not the key itself.
        log(
            level = AppLogLevel.Info,
            name = "qiduoduo_ws_api_key_resolved",
            message = "Qiduoduo WebSocket API Key 解析成功",
            fields =
                listOf(
                    AppLogField.bool("api_key_configured", resolvedAPIKey.isNotEmpty()),
                ),
        )
        val wsURL =
            makeWebSocketURL() ?: run {
                fail("后端连接配置异常", RecognitionFailureSource.Asr, "invalid_endpoint")
                return
            }
        // The generation is advanced and the connection counters and turn bookkeeping are reset
        // inside one locked block, before the new socket exists; the returned value tags every
        // callback and coroutine of this attempt.
        val sessionGeneration =
            synchronized(lock) {
                generation += 1
                startedAtMillis = System.currentTimeMillis()
                sequence = 0
                closedTurnIDs.clear()
                activeTranscriptionTurnID = null
                sentAudioFrames = 0
                sentAudioBytes = 0
                receivedAudioFrames = 0
                receivedAudioBytes = 0
                audioReceiveStatsByTurn.clear()
                backendSessionID = null
                lastServerEventSequence = null
                lastReceivedAudioSequence = null
                generation
            }
        // Any writers still open are closed here, kept when they hold audio and cancelled when
        // empty, and their turns discarded from the hub before new audio can arrive.
        finalizeInFlightTurnAudio()
        turnTimeline.release()
        log(
            level = AppLogLevel.Info,
            name = "qiduoduo_ws_start_requested",
            message = "Qiduoduo WebSocket 识别启动",
            fields =
                listOf(
                    AppLogField.string("endpoint", baseURL),
                ),
        )
        // Starting is published before the socket is opened, so observers see progress throughout
        // connect and authentication.
        publishState(RecognitionSessionState.Starting(AudioInputState.Starting, ASRSessionState.Starting))

        // Completed by the listener with the first authenticated message, or completed
        // exceptionally by onFailure or onClosed, which makes the await below throw that
        // exception.
        val authenticated = CompletableDeferred<JsonObject>()
        val diagnosticTag = NetworkRequestDiagnosticTag("qiduoduo_ws")
        val request =
            Request
                .Builder()
                .url(wsURL)
                .tag(NetworkRequestDiagnosticTag::class.java, diagnosticTag)
                .build()
        val webSocket =
            client.newWebSocket(
                request,
                NetworkRequestDiagnosticsWebSocketListener(
                    request,
                    "qiduoduo_ws",
                    listener(sessionGeneration, authenticated),
                ),
            )
        // Until this store, isCurrent is false and handleJSON and handleAudio drop events; the
        // authenticated reply still completes the deferred, because onMessage handles it before
        // any currency check.
        synchronized(lock) { socket = webSocket }

        // startupLease holds the foreground lease until it is handed over to foregroundLease; the
        // catch blocks use it to release a lease that was never handed over.
        var capturedSessionID: String? = null
        var startupLease: RecognitionForegroundServiceLease? = null
        try {
            val authenticateSerialNumber = sanitizedSerialNumber(deviceSerialNumberProvider())
            val authenticateMessage =
                JsonObject().apply {
                    addProperty("type", "authenticate")
                    addProperty("version", 1)
                    addProperty("api_key", resolvedAPIKey)
                    // The sn property is added only when sanitizedSerialNumber returns a non-null
                    // value.
                    authenticateSerialNumber?.let { addProperty("sn", it) }
                }
            // check turns a refused send into an IllegalStateException with this message, which
            // the generic catch reports as startup_failed.
            check(webSocket.send(gson.toJson(authenticateMessage))) { "认证消息发送失败" }
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_authenticate_sent",
                message = "Qiduoduo WebSocket 认证消息已发送",
                fields =
                    listOf(
                        AppLogField.string("sn", authenticateSerialNumber),
                    ),
            )

            // Waits at most authTimeoutMilliseconds: a timeout throws here, and a socket failure
            // or close while waiting rethrows the listener's exception from await.
            val authResponse =
                withTimeoutOrNull(authTimeoutMilliseconds) { authenticated.await() }
                    ?: throw IllegalStateException("认证超时")
            // A reply without session_id leaves the ID null, and Running is then still published
            // with a null session ID.
            capturedSessionID = authResponse.stringOrNull("session_id")
            backendSessionID = capturedSessionID
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_authenticated",
                message = "Qiduoduo WebSocket 认证成功",
                fields =
                    listOf(
                        AppLogField.string("session_id", capturedSessionID),
                    ),
            )

            // A failing speed provider does not abort start; the init message is then built with a
            // null speed.
            val ttsSpeed = runCatching { ttsSpeedProvider() }.getOrNull()
            val initMessage = mode.initMessage(ttsSpeed)
            check(webSocket.send(initMessage.toJson(gson))) { "初始化消息发送失败" }
            val initTranslationMode = initMessage.stringOrNull("translation_mode")
            // Stored for turn timing in the text listener, which runs on another thread.
            turnTimelineModeLabel = initTranslationMode ?: mode::class.java.simpleName
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_init_sent",
                message = "Qiduoduo WebSocket 初始化消息已发送",
                fields =
                    listOf(
                        AppLogField.string("session_id", authResponse.stringOrNull("session_id")),
                        AppLogField.string("mode", mode::class.java.simpleName),
                        AppLogField.string("translation_mode", initMessage.stringOrNull("translation_mode")),
                        AppLogField.string("translation_pair", initMessage.stringOrNull("translation_pair")),
                        AppLogField.string("source_language", initMessage.stringOrNull("source_language")),
                        AppLogField.string("target_language", initMessage.stringOrNull("target_language")),
                        AppLogField.string("tts_speed", initMessage.get("tts_speed")?.toString()),
                    ),
            )
            // The foreground lease is acquired before capture so it is already held when capture
            // runs; it stays in startupLease until the locked check below hands it over.
            startupLease = foregroundServiceKeeper.acquire()
            // The channel fills a ring buffer; a pump below hands its PCM to sendPCM while this
            // generation holds the socket.
            val pcmBuffer = Pcm16RingBuffer()
            val lease = captureChannel.acquireCapture(sessionGeneration, pcmBuffer, 4)
            var retainedCapture = false
            // If stop or a listener failure advanced the generation or cleared the socket while
            // capture was being acquired, cleanup has already run and will not see these leases,
            // so they are released here instead of stored.
            synchronized(lock) {
                if (generation == sessionGeneration && socket === webSocket) {
                    retainedCapture = true
                    captureLease = lease
                    foregroundLease = requireNotNull(startupLease)
                }
            }
            if (!retainedCapture) {
                captureChannel.releaseCapture(lease)
                startupLease?.release()
                startupLease = null
                return
            }
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_capture_acquired",
                message = "Qiduoduo WebSocket 音频采集已获取",
            )
            // Running carries the session_id from the authenticated reply.
            publishState(RecognitionSessionState.Running(capturedSessionID))
            // Application-level JSON pings run alongside the protocol pings configured on the
            // OkHttp client.
            pingJob = scope.launch { pingLoop(sessionGeneration) }
            // Pump loop: moves PCM from the ring buffer to sendPCM, waiting 20 ms whenever read
            // returns nothing, and ends once isCurrent turns false after cleanup or a newer start.
            scope.launch {
                while (isCurrent(sessionGeneration)) {
                    val pcm = pcmBuffer.read(3_200)
                    if (pcm.isEmpty()) delay(20) else sendPCM(pcm)
                }
            }
        } catch (cancellation: CancellationException) {
            val retainedLease = detachStartupLease(startupLease)
            retainedLease?.release()
            startupLease = null
            cleanup(sessionGeneration)
            throw cancellation
        } catch (error: Throwable) {
            // Checked before cleanup runs: a changed generation or a cleared or replaced socket
            // means stop or a listener failure already took this attempt down, so no second
            // failure is reported.
            val stoppedByCaller = synchronized(lock) { generation != sessionGeneration || socket !== webSocket }
            log(
                level = AppLogLevel.Error,
                name = "qiduoduo_ws_start_failed",
                message = "Qiduoduo WebSocket 启动失败",
                fields =
                    listOf(
                        AppLogField.string("session_id", backendSessionID),
                    ),
                error = error,
            )
            // detachStartupLease returns null when the lease was already stored in
            // foregroundLease, leaving its release to cleanup so it is not released twice.
            val retainedLease = detachStartupLease(startupLease)
            retainedLease?.release()
            startupLease = null
            cleanup(sessionGeneration)
            if (!stoppedByCaller) {
                fail(error.message ?: "后端连接失败", RecognitionFailureSource.Asr, "startup_failed")
            }
        }
    }

    // Returns the lease only while the caller still owns it; a null lease, or one already stored
    // as foregroundLease, yields null.
    private fun detachStartupLease(lease: RecognitionForegroundServiceLease?): RecognitionForegroundServiceLease? =
        synchronized(lock) {
            if (lease == null || lease === foregroundLease) {
                null
            } else {
                lease
            }
        }

    // Tears down the generation that is current at the time of the call; cleanup runs later on the
    // scope, so the state is unchanged when stop returns, and if a new start advances the
    // generation first, that cleanup returns without effect.
    override fun stop() {
        val sessionGeneration = synchronized(lock) { generation }
        scope.launch { cleanup(sessionGeneration) }
    }

    // Has the same effect as stop.
    override fun cancel() {
        stop()
    }

    // Builds a listener bound to one generation and its authentication deferred, so callbacks from
    // a replaced socket are recognised as stale by isCurrent.
    private fun listener(
        sessionGeneration: Long,
        authenticated: CompletableDeferred<JsonObject>,
    ) = object : WebSocketListener() {
        override fun onOpen(
            webSocket: WebSocket,
            response: Response,
        ) {
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_opened",
                message = "Qiduoduo WebSocket 连接已建立",
                fields =
                    listOf(
                        AppLogField.int("http_status", response.code),
                    ),
            )
        }

        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) {
            // Payloads that are not valid JSON or not a JSON object are logged by length only and
            // dropped.
            val json =
                runCatching { JsonParser.parseString(text).asJsonObject }
                    .onFailure { error ->
                        log(
                            level = AppLogLevel.Warning,
                            name = "qiduoduo_ws_json_rejected",
                            message = "Qiduoduo WebSocket JSON 解析失败",
                            fields =
                                listOf(
                                    AppLogField.int("payload_length", text.length),
                                ),
                            error = error,
                        )
                    }.getOrNull() ?: return
            // A missing or blank type drops the message before the sequence tracker or any turn
            // state is touched.
            val type = json.stringOrNull("type")
            if (type.isNullOrBlank()) {
                log(
                    level = AppLogLevel.Warning,
                    name = "qiduoduo_ws_event_rejected",
                    message = "Qiduoduo WebSocket 事件缺少 type",
                    fields =
                        listOf(
                            AppLogField.int("payload_length", text.length),
                        ),
                )
                return
            }
            // This turn ID, taken from the envelope first and data.turn_id second, is used only
            // for logging; handleJSON derives its own from the same fields.
            val eventData = json.getAsJsonObject("data")
            val turnID = json.stringOrNull("turn_id") ?: eventData?.stringOrNull("turn_id")
            // Sequence delta example: after 41, an event with 42 gives 1; 45 after 42 gives 3 and
            // a gap warning; the first event after start gives null because there is no previous
            // value.
            val serverSequence = json.get("sequence")?.takeUnless { it.isJsonNull }?.asLong
            val sequenceDelta =
                serverSequence?.let { current ->
                    synchronized(lock) {
                        val previous = lastServerEventSequence
                        lastServerEventSequence = current
                        previous?.let { current - it }
                    }
                }
            // Timing is computed only for non-blank turn IDs and uses the mode label stored by
            // start.
            val timing =
                turnID?.takeIf { it.isNotBlank() }?.let {
                    turnTimeline.timing(it, turnTimelineModeLabel)
                }
            val logLevel = AppLogLevel.Info
            val logFields =
                buildList {
                    add(AppLogField.string("event_type", type))
                    add(AppLogField.string("turn_id", turnID))
                    add(AppLogField.string("session_id", backendSessionID))
                    serverSequence?.let { add(AppLogField.long("server_sequence", it)) }
                    sequenceDelta?.let { add(AppLogField.long("server_sequence_delta", it)) }
                    timing?.let {
                        add(AppLogField.durationMillis("turn_elapsed_ms", it.elapsedMillis))
                        add(AppLogField.string("anchor", if (it.fromSpeechStart) "speech_start" else "first_event"))
                    }
                    // Per-type fields: text bodies are logged only for final transcriptions,
                    // source finals, target finals and correction reviews, while partial
                    // transcriptions, target deltas and unsupported-language events log just their
                    // text length.
                    when (type) {
                        "user-transcription" -> {
                            add(AppLogField.string("language", eventData?.stringOrNull("language")))
                            add(
                                AppLogField.string(
                                    "final",
                                    eventData?.get("final")?.asString,
                                ),
                            )
                            val recognizedText = eventData?.stringOrNull("text")
                            add(AppLogField.int("text_length", recognizedText?.length ?: 0))
                            // The final flag is read as a string for the field above and as a
                            // boolean here; only a true flag adds the recognized text.
                            val isFinal = eventData?.get("final")?.asBoolean == true
                            if (isFinal) {
                                add(
                                    AppLogField.string(
                                        "识别文本",
                                        recognizedText,
                                    ),
                                )
                            }
                        }

                        "correction-source-final",
                        "translation-source-final",
                        "translation-target-final",
                        "translation-target-delta",
                        "translation-language-unsupported",
                        -> {
                            add(AppLogField.string("source_language", eventData?.stringOrNull("source_language")))
                            add(AppLogField.string("target_language", eventData?.stringOrNull("target_language")))
                            add(AppLogField.string("direction", eventData?.stringOrNull("direction")))
                            val eventText = eventData?.stringOrNull("text")
                            add(AppLogField.int("text_length", eventText?.length ?: 0))
                            when (type) {
                                "correction-source-final",
                                "translation-source-final",
                                -> add(AppLogField.string("源文本", eventText))

                                "translation-target-final" -> add(AppLogField.string("输出文本", eventText))
                            }
                        }

                        "correction-review" -> {
                            val correctedSentence = eventData?.stringOrNull("correctedSentence")
                            add(AppLogField.int("text_length", correctedSentence?.length ?: 0))
                            add(AppLogField.string("输出文本", correctedSentence))
                        }

                        "correction-pair-failed",
                        "translation-pair-failed",
                        -> {
                            add(AppLogField.string("stage", eventData?.stringOrNull("stage")))
                            add(AppLogField.string("error", eventData?.stringOrNull("error")))
                        }
                    }
                }
            log(
                level = logLevel,
                name = "qiduoduo_ws_event_received",
                message = "Qiduoduo WebSocket 收到文本事件",
                fields = logFields,
            )
            if (sequenceDelta != null && sequenceDelta != 1L) {
                log(
                    level = AppLogLevel.Warning,
                    name = "qiduoduo_ws_event_sequence_gap",
                    message = "Qiduoduo WebSocket 服务端事件 sequence 不连续",
                    fields =
                        listOf(
                            AppLogField.string("event_type", type),
                            AppLogField.string("turn_id", turnID),
                            AppLogField.long("server_sequence_delta", sequenceDelta),
                        ),
                )
            }
            // authenticated goes only to the deferred and ready is not routed further; every other
            // type, pong included, goes to handleJSON. A second authenticated message has no
            // effect, because the deferred is already completed.
            if (type == "authenticated") {
                authenticated.complete(json)
            } else if (type != "ready") {
                handleJSON(json, sessionGeneration)
            }
        }

        // Binary frames carry downlink audio and go straight to handleAudio.
        override fun onMessage(
            webSocket: WebSocket,
            bytes: ByteString,
        ) {
            handleAudio(bytes.toByteArray(), sessionGeneration)
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            // Completing the deferred first unblocks a start that is still waiting for
            // authentication.
            authenticated.completeExceptionally(t)
            log(
                level = AppLogLevel.Error,
                name = "qiduoduo_ws_failure",
                message = "Qiduoduo WebSocket 连接失败",
                fields =
                    listOf(
                        AppLogField.string("http_status", response?.code?.toString()),
                    ),
                error = t,
            )
            // Only a failure of the current socket triggers cleanup and a socket_failure; failures
            // of a socket that cleanup already cleared are logged only.
            if (isCurrent(sessionGeneration)) {
                scope.launch {
                    cleanup(sessionGeneration)
                    fail(t.message ?: "后端连接失败", RecognitionFailureSource.Asr, "socket_failure")
                }
            }
        }

        override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            authenticated.completeExceptionally(IllegalStateException("WebSocket closed: $code"))
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_closed",
                message = "Qiduoduo WebSocket 已关闭",
                fields =
                    listOf(
                        AppLogField.int("close_code", code),
                        AppLogField.string("close_reason", reason),
                    ),
            )
            // After cleanup itself closes the socket with code 1000, the socket field is null and
            // isCurrent is false, so that close does not fail the session; only a close of a live,
            // non-Idle session leads to socket_closed.
            if (isCurrent(sessionGeneration) && state.value !is RecognitionSessionState.Idle) {
                scope.launch {
                    cleanup(sessionGeneration)
                    fail("后端连接已关闭（$code）", RecognitionFailureSource.Asr, "socket_closed")
                }
            }
        }
    }

    // Routes a text event of the current generation to timeline marks, recognition events and
    // backend events by type; pong is ignored and unknown types are logged and otherwise ignored.
    private fun handleJSON(
        envelope: JsonObject,
        sessionGeneration: Long,
    ) {
        if (!isCurrent(sessionGeneration)) return
        val type = envelope.stringOrNull("type")
        if (type == null) {
            log(AppLogLevel.Warning, "qiduoduo_ws_event_rejected", "Qiduoduo WebSocket 事件缺少 type")
            return
        }
        if (type == "pong") return
        // Events without a data object are read from the envelope itself.
        val data = envelope.getAsJsonObject("data") ?: envelope
        // The turn ID comes from the envelope or data and is passed through
        // canonicalQiduoduoTurnID; an empty result remains a valid map key below, so a business
        // event without a turn ID is warned about but still handled under the empty ID.
        val turnID = canonicalQiduoduoTurnID(envelope.stringOrNull("turn_id") ?: data.stringOrNull("turn_id"))
        val sessionControlEvents =
            setOf(
                "authenticated",
                "ready",
                "pong",
                "user-started-speaking",
                "user-stopped-speaking",
            )
        if (type !in sessionControlEvents && turnID.isEmpty()) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_event_missing_turn_id",
                message = "Qiduoduo WebSocket 业务事件缺少 turn_id（已按空编号继续处理）",
                fields =
                    listOf(
                        AppLogField.string("event_type", type),
                    ),
            )
        }
        when (type) {
            "user-started-speaking" -> {
                // Speech start and stop only mark the timeline and forward the activity change; no
                // turn audio or transcription state is touched.
                turnTimeline.markSpeechStarted(turnID)
                publishBackendEvent(QiduoduoBackendEvent.UserStartedSpeaking, type, null)
                emit(ASRServiceEvent.SpeechActivityChanged(true))
            }

            "user-stopped-speaking" -> {
                turnTimeline.markSpeechStopped(turnID)
                publishBackendEvent(QiduoduoBackendEvent.UserStoppedSpeaking, type, null)
                emit(ASRServiceEvent.SpeechActivityChanged(false))
            }

            "user-transcription" -> {
                val text = data.stringOrNull("text").orEmpty()
                val isFinal = data.get("final")?.asBoolean == true
                val language = data.stringOrNull("language") ?: "und"
                publishBackendEvent(QiduoduoBackendEvent.Transcription(text, isFinal, language, turnID), type, turnID)
                // SpeechStarted is emitted once per turn: the first transcription of a new turn ID
                // sets activeTranscriptionTurnID, and later partials of that turn find it equal
                // and skip. Transcriptions with an empty turn ID never emit it.
                if (turnID.isNotEmpty()) {
                    var shouldEmitStart = false
                    synchronized(lock) {
                        if (activeTranscriptionTurnID != turnID) {
                            activeTranscriptionTurnID = turnID
                            shouldEmitStart = true
                        }
                    }
                    if (shouldEmitStart) {
                        emit(ASRServiceEvent.SpeechStarted(turnID, 0))
                    }
                }
                // A final transcript emits TranscriptFinalized and SpeechStopped with the turn ID
                // in both ID slots, then clears the active turn only if no other turn has replaced
                // it meanwhile.
                if (isFinal) {
                    turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.AsrFinal)
                    emit(
                        ASRServiceEvent.TranscriptFinalized(
                            ASRTranscriptFinal(
                                text,
                                language,
                                turnID,
                                turnID,
                            ),
                        ),
                    )
                    emit(ASRServiceEvent.SpeechStopped(turnID, 0))
                    synchronized(lock) {
                        if (activeTranscriptionTurnID == turnID) {
                            activeTranscriptionTurnID = null
                        }
                    }
                } else {
                    emit(
                        ASRServiceEvent.TranscriptPreviewUpdated(
                            ASRTranscriptPreview(
                                text,
                                language,
                                turnID,
                                turnID,
                            ),
                        ),
                    )
                }
            }

            "translation-source-final",
            "correction-source-final",
            -> {
                // Source finals from both translation and correction mark the SourceFinal stage.
                turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.SourceFinal)
                publishBackendEvent(
                    QiduoduoBackendEvent.SourceFinal(
                        data.stringOrNull("text").orEmpty(),
                        data.stringOrNull("source_language"),
                        data.stringOrNull("target_language"),
                        turnID,
                    ),
                    type,
                    turnID,
                )
            }

            "translation-pair-interrupted",
            "correction-pair-interrupted",
            -> {
                // Interruption marks the turn closed first so frames still in flight are dropped;
                // audio already written is kept when non-empty, but no AudioStopped event is
                // published for it.
                synchronized(lock) { closedTurnIDs += turnID }
                finalizeTurnAudioSilently(turnID)
                streamingHub.finishTurn(turnID)
                turnTimeline.finish(turnID, "interrupted")
                publishBackendEvent(QiduoduoBackendEvent.Interrupted(turnID), type, turnID)
            }

            "translation-pair-completed",
            "correction-pair-completed",
            -> {
                // Completion touches only the timeline; the turn's WAV file is closed by the
                // audio-stopped event, not here.
                turnTimeline.finish(turnID, "completed")
                publishBackendEvent(QiduoduoBackendEvent.Completed(turnID), type, turnID)
            }

            "translation-pair-failed",
            "correction-pair-failed",
            -> {
                // Failed, blocked and unsupported turns discard their writer and hub stream and
                // close the turn to late frames.
                discardTurnAudio(turnID)
                // The stage defaults to backend and the message to a fixed text when missing; an
                // empty turn ID is reported as null.
                val stage = data.stringOrNull("stage") ?: "backend"
                turnTimeline.finish(turnID, "failed", stage)
                publishBackendEvent(
                    QiduoduoBackendEvent.Failed(
                        turnID.ifEmpty { null },
                        stage,
                        data.stringOrNull("error") ?: "后端处理失败",
                    ),
                    type,
                    turnID,
                )
            }

            "correction-blocked",
            "translation-content-filtered",
            -> {
                discardTurnAudio(turnID)
                turnTimeline.finish(turnID, "blocked")
                publishBackendEvent(QiduoduoBackendEvent.ContentFiltered(turnID), type, turnID)
            }

            "translation-language-unsupported" -> {
                discardTurnAudio(turnID)
                turnTimeline.finish(turnID, "unsupported")
                publishBackendEvent(QiduoduoBackendEvent.UnsupportedLanguage(turnID), type, turnID)
            }

            "correction-review" -> {
                // Correction reviews count as the TargetFinal stage for turn timing.
                turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.TargetFinal)
                publishBackendEvent(
                    QiduoduoBackendEvent.CorrectionReview(
                        data.stringOrNull("message").orEmpty(),
                        data.stringOrNull("correctedSentence"),
                        data.intOrNull("result"),
                        turnID,
                    ),
                    type,
                    turnID,
                )
            }

            "translation-target-delta" -> {
                publishBackendEvent(
                    QiduoduoBackendEvent.TargetDelta(data.stringOrNull("text").orEmpty(), turnID),
                    type,
                    turnID,
                )
            }

            "translation-target-final" -> {
                turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.TargetFinal)
                publishBackendEvent(
                    QiduoduoBackendEvent.TargetFinal(data.stringOrNull("text").orEmpty(), turnID),
                    type,
                    turnID,
                )
            }

            "model-timing" -> {
                // Model timings are logged only and change no session state.
                logModelTimingEvent(turnID, data)
            }

            "translation-audio-started",
            "correction-audio-started",
            -> {
                // Audio start and stop events from both the translation and correction flows share
                // one path.
                beginAudio(turnID, type)
            }

            "translation-audio-stopped",
            "correction-audio-stopped",
            -> {
                finishAudio(turnID, type)
            }

            else -> {
                log(
                    level = AppLogLevel.Warning,
                    name = "qiduoduo_ws_unknown_event",
                    message = "Qiduoduo WebSocket 收到未知事件",
                    fields =
                        listOf(
                            AppLogField.string("event_type", type),
                            AppLogField.string("turn_id", turnID),
                        ),
                )
            }
        }
    }

    // Logs backend model timings in the ProcessingDuration domain rather than Asr; an event
    // without a non-blank stage is only warned about, and elapsed_ms is added only when longOrNull
    // returns a value.
    private fun logModelTimingEvent(
        turnID: String,
        data: JsonObject,
    ) {
        val stage =
            data.stringOrNull("stage")
                ?.takeIf { value -> value.isNotBlank() }
        if (stage == null) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_model_timing_incomplete",
                message = "Qiduoduo WebSocket 模型耗时事件缺少 stage",
                fields =
                    listOf(
                        AppLogField.string("turn_id", turnID),
                    ),
            )
            return
        }
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.ProcessingDuration,
                AppLogLevel.Info,
                QIDUODUO_MODEL_TIMING_MESSAGE,
                QIDUODUO_MODEL_TIMING_MESSAGE,
                buildList {
                    add(AppLogField.string("turn_id", turnID))
                    add(AppLogField.string("stage", stage))
                    add(AppLogField.string("phase", data.stringOrNull("phase")))
                    add(AppLogField.string("call_id", data.stringOrNull("call_id")))
                    data.longOrNull("elapsed_ms")?.let { add(AppLogField.long("elapsed_ms", it)) }
                    add(AppLogField.string("model", data.stringOrNull("model")))
                },
            ),
        )
    }

    // Validates one downlink frame, files it under the turn ID read from the first 16 payload
    // bytes, updates the counters and forwards the remaining PCM to both the turn's WAV writer and
    // the streaming hub.
    private fun handleAudio(
        data: ByteArray,
        sessionGeneration: Long,
    ) {
        if (!isCurrent(sessionGeneration)) return
        val frame = QiduoduoMediaFrameCodec.decode(data)
        if (frame == null) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_frame_rejected",
                message = "Qiduoduo WebSocket 下行音频帧头无效",
                fields =
                    listOf(
                        AppLogField.int("payload_length", data.size),
                    ),
            )
            return
        }
        // An accepted frame must match version 1, the PCM media type and output stream 2, and
        // carry more than the 16 prefix bytes, so at least one PCM byte follows the turn ID; a
        // payload of exactly 16 bytes is rejected.
        if (frame.version != QiduoduoMediaFrameCodec.VERSION ||
            frame.mediaType != QiduoduoMediaFrameCodec.PCM_MEDIA_TYPE ||
            frame.streamID != QiduoduoMediaFrameCodec.OUTPUT_STREAM_ID || frame.payload.size <= QiduoduoMediaFrameCodec.TURN_ID_PREFIX_BYTES
        ) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_frame_rejected",
                message = "Qiduoduo WebSocket 下行音频帧协议不匹配",
                fields =
                    listOf(
                        AppLogField.int("version", frame.version),
                        AppLogField.int("media_type", frame.mediaType),
                        AppLogField.int("stream_id", frame.streamID),
                        AppLogField.int("sequence", frame.sequence),
                        AppLogField.int("payload_length", frame.payload.size),
                    ),
            )
            return
        }
        val turnID = qiduoduoTurnIDFromAudioPrefix(frame.payload)
        if (turnID == null) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_frame_rejected",
                message = "Qiduoduo WebSocket 下行音频帧缺少 turn_id",
                fields =
                    listOf(
                        AppLogField.int("sequence", frame.sequence),
                    ),
            )
            return
        }
        // Frames for turns already stopped, interrupted or discarded are dropped, so they cannot
        // reopen a writer for a closed turn.
        val isClosedTurn = synchronized(lock) { turnID in closedTurnIDs }
        if (isClosedTurn) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_after_turn_closed",
                message = "Qiduoduo WebSocket 收到已收口轮的迟到音频帧",
                fields =
                    listOf(
                        AppLogField.string("turn_id", turnID),
                        AppLogField.int("sequence", frame.sequence),
                    ),
            )
            return
        }
        // Tracked across all turns of the connection: after 10, a frame with 13 gives 3 and a
        // warning, and after 65534 a frame with 1 also gives 3.
        val audioSequenceDelta =
            synchronized(lock) {
                val previous = lastReceivedAudioSequence
                lastReceivedAudioSequence = frame.sequence
                previous?.let { (frame.sequence - it + sequenceModulo) % sequenceModulo }
            }
        if (audioSequenceDelta != null && audioSequenceDelta != 1) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_sequence_gap",
                message = "Qiduoduo WebSocket 下行音频帧 sequence 不连续",
                fields =
                    listOf(
                        AppLogField.string("turn_id", turnID),
                        AppLogField.int("sequence", frame.sequence),
                        AppLogField.int("sequence_delta", audioSequenceDelta),
                    ),
            )
        }
        // Strips the turn-ID prefix; only the remaining bytes are counted, written and streamed.
        val pcm = frame.payload.copyOfRange(QiduoduoMediaFrameCodec.TURN_ID_PREFIX_BYTES, frame.payload.size)
        val count: Long
        val bytesCount: Long
        val turnFrames: Long
        val turnBytes: Long
        // Counters are updated and copied inside one locked block, so the stage check and logging
        // below use consistent values.
        synchronized(lock) {
            receivedAudioFrames += 1
            receivedAudioBytes += pcm.size
            val stats = audioReceiveStatsByTurn.getOrPut(turnID) { AudioReceiveStats() }
            stats.frameCount += 1
            stats.totalBytes += pcm.size
            stats.firstSequence = stats.firstSequence ?: frame.sequence
            stats.lastSequence = frame.sequence
            count = receivedAudioFrames
            bytesCount = receivedAudioBytes
            turnFrames = stats.frameCount
            turnBytes = stats.totalBytes
        }
        // Only the first frame of each turn marks the FirstAudioFrame stage.
        if (turnFrames == 1L) {
            turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.FirstAudioFrame)
        }
        // Logs at connection-wide frames 1, 50, 100 and so on, not per turn.
        if (count == 1L || count % receivedAudioLogInterval == 0L) {
            val timing = turnTimeline.timing(turnID)
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_audio_received",
                message = "Qiduoduo WebSocket 收到下行音频",
                fields =
                    buildList {
                        add(AppLogField.string("turn_id", turnID))
                        add(AppLogField.int("sequence", frame.sequence))
                        add(AppLogField.long("turn_frame_count", turnFrames))
                        add(AppLogField.long("turn_audio_bytes", turnBytes))
                        add(AppLogField.long("connection_frame_count", count))
                        add(AppLogField.long("connection_audio_bytes", bytesCount))
                        timing?.let {
                            add(AppLogField.durationMillis("turn_elapsed_ms", it.elapsedMillis))
                            add(AppLogField.string("anchor", if (it.fromSpeechStart) "speech_start" else "first_event"))
                        }
                    },
            )
        }
        // A frame that arrives before audio-started creates the turn's writer here; if the writer
        // cannot be created, a tts failure is published and the frame is dropped.
        val audio =
            ensureTurnAudio(turnID) ?: run {
                log(
                    level = AppLogLevel.Error,
                    name = "qiduoduo_ws_audio_writer_failed",
                    message = "Qiduoduo WebSocket 下行音频文件创建失败",
                    fields =
                        listOf(
                            AppLogField.string("turn_id", turnID),
                        ),
                )
                publishBackendEvent(
                    QiduoduoBackendEvent.Failed(turnID, "tts", "音频文件创建失败"),
                    "client-audio-writer",
                    turnID,
                )
                return
            }
        // A failed append is reported but does not stop the frame: its PCM still reaches the
        // streaming hub below.
        runCatching { audio.writer.append(pcm) }.onFailure { error ->
            log(
                level = AppLogLevel.Error,
                name = "qiduoduo_ws_audio_append_failed",
                message = "Qiduoduo WebSocket 下行音频保存失败",
                fields =
                    listOf(
                        AppLogField.string("turn_id", turnID),
                        AppLogField.int("pcm_bytes", pcm.size),
                    ),
                error = error,
            )
            publishBackendEvent(
                QiduoduoBackendEvent.Failed(turnID, "tts", error.message ?: "音频保存失败"),
                "client-audio-append",
                turnID,
            )
        }
        streamingHub.appendPCM(turnID, pcm)
    }

    // Opens, or reuses, the turn's WAV writer on audio-started, marks the AudioStarted stage and
    // publishes the file path; an empty turn ID is logged and ignored.
    private fun beginAudio(
        turnID: String,
        eventType: String,
    ) {
        if (turnID.isEmpty()) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_started_rejected",
                message = "Qiduoduo WebSocket audio-started 缺少 turn_id",
                fields =
                    listOf(
                        AppLogField.string("event_type", eventType),
                    ),
            )
            return
        }
        val audio =
            ensureTurnAudio(turnID) ?: run {
                log(
                    level = AppLogLevel.Error,
                    name = "qiduoduo_ws_audio_writer_failed",
                    message = "Qiduoduo WebSocket 下行音频文件创建失败",
                    fields =
                        listOf(
                            AppLogField.string("turn_id", turnID),
                            AppLogField.string("event_type", eventType),
                        ),
                )
                publishBackendEvent(
                    QiduoduoBackendEvent.Failed(turnID, "tts", "音频文件创建失败"),
                    "client-audio-writer",
                    turnID,
                )
                return
            }
        turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.AudioStarted)
        val timing = turnTimeline.timing(turnID)
        log(
            level = AppLogLevel.Info,
            name = "qiduoduo_ws_audio_started",
            message = "Qiduoduo WebSocket 下行音频开始",
            fields =
                buildList {
                    add(AppLogField.string("turn_id", turnID))
                    add(AppLogField.string("event_type", eventType))
                    timing?.let {
                        add(AppLogField.durationMillis("turn_elapsed_ms", it.elapsedMillis))
                        add(AppLogField.string("anchor", if (it.fromSpeechStart) "speech_start" else "first_event"))
                    }
                },
        )
        publishBackendEvent(
            QiduoduoBackendEvent.AudioStarted(turnID, audio.filePath),
            eventType,
            turnID,
        )
    }

    // Returns the turn's existing writer or creates one at qiduoduo-<turnID>.wav in
    // audioDirectory, with a random UUID in place of an empty ID; returns null only when the
    // writer constructor throws. Hub registration happens once, in the call that created the
    // writer, and outside the lock.
    private fun ensureTurnAudio(turnID: String): TurnAudio? {
        var created: TurnAudio? = null
        var shouldRegister = false
        synchronized(lock) {
            created = turnAudios[turnID]
            if (created == null) {
                val suffix = if (turnID.isEmpty()) UUID.randomUUID().toString() else turnID
                val file = File(audioDirectory, "qiduoduo-$suffix.wav")
                val writer = runCatching { QiduoduoWavStreamWriter(file) }.getOrNull()
                if (writer != null) {
                    val turnAudio = TurnAudio(writer, file.absolutePath)
                    turnAudios[turnID] = turnAudio
                    created = turnAudio
                    shouldRegister = true
                }
            }
        }
        if (shouldRegister) {
            created?.let { streamingHub.registerTurn(turnID, it.filePath) }
        }
        return created
    }

    // Closes a turn on audio-stopped: marks it closed, removes its writer, ends the hub stream and
    // publishes AudioStopped with the file's path, size and duration, or a tts failure if the WAV
    // cannot be finished.
    private fun finishAudio(
        turnID: String,
        eventType: String,
    ) {
        val audio =
            synchronized(lock) {
                closedTurnIDs += turnID
                turnAudios.remove(turnID)
            }
        // Stats stay in the map after this, so frame_count covers every frame received for the
        // turn.
        val stats = synchronized(lock) { audioReceiveStatsByTurn[turnID] }
        // Without a writer the stop is still published, with a null path, zero size and null
        // duration, and the hub stream is still finished.
        if (audio == null) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_buffer_missing",
                message = "Qiduoduo WebSocket audio-stopped 未找到音频缓冲",
                fields =
                    listOf(
                        AppLogField.string("turn_id", turnID),
                        AppLogField.string("event_type", eventType),
                    ),
            )
            streamingHub.finishTurn(turnID)
            publishBackendEvent(QiduoduoBackendEvent.AudioStopped(turnID, null, 0L, null), eventType, turnID)
            return
        }
        streamingHub.finishTurn(turnID)
        turnTimeline.mark(turnID, QiduoduoTurnTimeline.Stage.AudioStopped)
        // Duration is PCM bytes divided by 48,000: 96,000 bytes gives 2.0 seconds, while the
        // published size is the finished file's length.
        val audioBytes = audio.writer.audioByteCount
        runCatching { audio.writer.finish() }
            .onSuccess { file ->
                val duration = audioBytes.toDouble() / 48_000
                val timing = turnTimeline.timing(turnID)
                log(
                    level = AppLogLevel.Info,
                    name = "qiduoduo_ws_audio_stopped",
                    message = "Qiduoduo WebSocket 下行音频结束",
                    fields =
                        buildList {
                            add(AppLogField.string("turn_id", turnID))
                            add(AppLogField.string("event_type", eventType))
                            add(AppLogField.long("audio_bytes", audioBytes))
                            add(AppLogField.long("frame_count", stats?.frameCount ?: 0L))
                            add(AppLogField.long("file_size_bytes", file.length()))
                            add(AppLogField.double("duration_seconds", duration))
                            timing?.let {
                                add(AppLogField.durationMillis("turn_elapsed_ms", it.elapsedMillis))
                                add(
                                    AppLogField.string(
                                        "anchor",
                                        if (it.fromSpeechStart) "speech_start" else "first_event",
                                    ),
                                )
                            }
                        },
                )
                publishBackendEvent(
                    QiduoduoBackendEvent.AudioStopped(
                        turnID,
                        file.absolutePath,
                        file.length(),
                        duration,
                    ),
                    eventType,
                    turnID,
                )
            }.onFailure { error ->
                log(
                    level = AppLogLevel.Error,
                    name = "qiduoduo_ws_audio_finalize_failed",
                    message = "Qiduoduo WebSocket 下行音频封存失败",
                    fields =
                        listOf(
                            AppLogField.string("turn_id", turnID),
                            AppLogField.long("pcm_bytes", audioBytes),
                        ),
                    error = error,
                )
                // A writer that fails to finish is cancelled, and a tts failure is published
                // instead of AudioStopped.
                audio.writer.cancel()
                publishBackendEvent(
                    QiduoduoBackendEvent.Failed(turnID, "tts", error.message ?: "音频保存失败"),
                    "client-audio-finalize",
                    turnID,
                )
            }
    }

    // Used for interrupted turns: non-empty audio is finished and kept, empty audio or a failed
    // finish is cancelled; no event is published, and the closed set and hub are left to the
    // caller.
    private fun finalizeTurnAudioSilently(turnID: String) {
        val audio = synchronized(lock) { turnAudios.remove(turnID) } ?: return
        if (audio.writer.audioByteCount > 0) {
            runCatching { audio.writer.finish() }.onFailure {
                audio.writer.cancel()
            }
        } else {
            audio.writer.cancel()
        }
    }

    // Marks the turn closed and removes its writer under the lock, then cancels the writer after
    // the lock is left and drops the hub stream; it works whether or not a writer existed.
    private fun discardTurnAudio(turnID: String) {
        synchronized(lock) {
            closedTurnIDs += turnID
            turnAudios.remove(turnID)
        }?.writer?.cancel()
        streamingHub.discardTurn(turnID)
    }

    // Empties the writer map under the lock, then finishes non-empty files and cancels empty ones
    // outside it, and discards each of those turns from the hub; start and cleanup call it so no
    // writer outlives its generation.
    private fun finalizeInFlightTurnAudio() {
        val audios: List<TurnAudio>
        val pendingTurnIDs: List<String>
        synchronized(lock) {
            audios = turnAudios.values.toList()
            pendingTurnIDs = turnAudios.keys.toList()
            turnAudios.clear()
        }
        audios.forEach { audio ->
            if (audio.writer.audioByteCount > 0) {
                runCatching { audio.writer.finish() }.onFailure {
                    audio.writer.cancel()
                }
            } else {
                audio.writer.cancel()
            }
        }
        pendingTurnIDs.forEach { streamingHub.discardTurn(it) }
    }

    // Sends one uplink PCM chunk; called by the pump loop and by QiduoduoSessionLease. Empty
    // chunks return before a sequence number is used, and the sequence, timing and socket are
    // captured together under the lock before the frame is encoded and sent outside it.
    internal fun sendPCM(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        val frameSend =
            synchronized(lock) {
                sentAudioFrames += 1
                sentAudioBytes += pcm.size
                val currentSequence = sequence
                // Wraps at 16 bits: 65535 is followed by 0.
                sequence = (sequence + 1) and 0xffff
                // Milliseconds since start, clamped to 0 if the clock moved backwards.
                val deltaMilliseconds =
                    (System.currentTimeMillis() - startedAtMillis)
                        .coerceAtLeast(0L)
                AudioSendSnapshot(
                    socket = socket,
                    sequence = currentSequence,
                    deltaMilliseconds = deltaMilliseconds,
                    frameCount = sentAudioFrames,
                    totalBytes = sentAudioBytes,
                )
            }
        // Logs at frames 1, 50, 100 and so on of this connection.
        if (frameSend.frameCount == 1L || frameSend.frameCount % audioLogInterval == 0L) {
            log(
                level = AppLogLevel.Info,
                name = "qiduoduo_ws_audio_sent",
                message = "Qiduoduo WebSocket 已发送上行音频",
                fields =
                    listOf(
                        AppLogField.long("frame_count", frameSend.frameCount),
                        AppLogField.long("audio_bytes", frameSend.totalBytes),
                    ),
            )
        }
        // With no socket, or when OkHttp refuses the send, only a warning is logged; the sequence
        // number is consumed either way.
        val sent =
            frameSend.socket?.send(
                QiduoduoMediaFrameCodec
                    .encodeInputPCM(pcm, frameSend.sequence, frameSend.deltaMilliseconds)
                    .toByteString(),
            ) == true
        if (!sent) {
            log(
                level = AppLogLevel.Warning,
                name = "qiduoduo_ws_audio_send_failed",
                message = "Qiduoduo WebSocket 上行音频发送失败",
                fields =
                    listOf(
                        AppLogField.int("sequence", frameSend.sequence),
                        AppLogField.int("pcm_bytes", pcm.size),
                        AppLogField.long("frame_count", frameSend.frameCount),
                    ),
            )
        }
    }

    // Sends a JSON ping every 30 s while this generation is current and Running; the check after
    // each send ends the loop, and cleanup also cancels pingJob. A failed send is only logged.
    internal suspend fun pingLoop(sessionGeneration: Long) {
        if (!isCurrent(sessionGeneration) || state.value !is RecognitionSessionState.Running) return
        while (true) {
            delay(pingIntervalMilliseconds)
            val currentSocket = synchronized(lock) { socket }
            val sent =
                currentSocket?.send(
                    JsonObject().apply { addProperty("type", "ping") }.toJson(gson),
                ) == true
            if (!sent) {
                log(AppLogLevel.Warning, "qiduoduo_ws_ping_failed", "Qiduoduo WebSocket 心跳发送失败")
            }
            if (!isCurrent(sessionGeneration) || state.value !is RecognitionSessionState.Running) return
        }
    }

    // Tears down one generation; a call for an older generation returns at once. The order is:
    // stop pings and take the capture lease, publish Cleaning unless already Idle, release the
    // capture and foreground leases, close and clear the socket, clear turn bookkeeping, close
    // turn audio, release the timeline, then publish Idle. Clearing the socket makes isCurrent
    // false, which ends the pump loop and makes the listener ignore the close it causes.
    internal suspend fun cleanup(sessionGeneration: Long) {
        if (synchronized(lock) { generation != sessionGeneration }) return
        val lease =
            synchronized(lock) {
                pingJob?.cancel()
                pingJob = null
                captureLease.also { captureLease = null }
            }
        if (state.value !is RecognitionSessionState.Idle) {
            publishState(RecognitionSessionState.Cleaning(AudioInputState.Cleaning, ASRSessionState.Cleaning))
        }
        lease?.let { captureChannel.releaseCapture(it) }
        val finalSessionID = synchronized(lock) { backendSessionID }
        synchronized(lock) {
            foregroundLease?.release()
            foregroundLease = null
        }
        synchronized(lock) {
            socket?.close(1000, null)
            socket = null
            closedTurnIDs.clear()
            audioReceiveStatsByTurn.clear()
            backendSessionID = null
            activeTranscriptionTurnID = null
        }
        finalizeInFlightTurnAudio()
        turnTimeline.release()
        log(
            level = AppLogLevel.Info,
            name = "qiduoduo_ws_cleanup",
            message = "Qiduoduo WebSocket 会话已清理",
            fields =
                listOf(
                    AppLogField.string("session_id", finalSessionID),
                    AppLogField.long("sent_audio_bytes", sentAudioBytes),
                    AppLogField.long("received_audio_bytes", receivedAudioBytes),
                ),
        )
        publishState(RecognitionSessionState.Idle)
    }

    // Turns an http or https base URL into its WebSocket endpoint: surrounding spaces and trailing
    // slashes are trimmed, https maps to wss and http to ws, and /v1/ws is appended; any other
    // scheme or a blank value gives null.
    private fun makeWebSocketURL(): String? {
        val trimmed = baseURL.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        return when {
            trimmed.startsWith("https://") -> "wss://${trimmed.removePrefix("https://")}/v1/ws"
            trimmed.startsWith("http://") -> "ws://${trimmed.removePrefix("http://")}/v1/ws"
            else -> null
        }
    }

    // Current means this generation is the latest and cleanup has not yet cleared its socket.
    private fun isCurrent(sessionGeneration: Long) = synchronized(lock) { generation == sessionGeneration && socket != null }

    // Sets the state, then mirrors it as a StateChanged event and as the matching ASR
    // connection-state event.
    private fun publishState(next: RecognitionSessionState) {
        stateFlow.value = next
        eventsFlow.tryEmit(RecognitionSessionEvent.StateChanged(next))
        when (next) {
            is RecognitionSessionState.Running -> {
                emit(ASRServiceEvent.ConnectionStateChanged(ASRSessionState.Running(next.sessionID)))
            }

            is RecognitionSessionState.Starting -> {
                emit(ASRServiceEvent.ConnectionStateChanged(ASRSessionState.Starting))
            }

            is RecognitionSessionState.Cleaning -> {
                emit(ASRServiceEvent.ConnectionStateChanged(ASRSessionState.Cleaning))
            }

            RecognitionSessionState.Idle -> {
                emit(ASRServiceEvent.ConnectionStateChanged(ASRSessionState.Idle))
            }

            is RecognitionSessionState.Failed -> {
                emit(ASRServiceEvent.ConnectionStateChanged(ASRSessionState.Failed(next.message)))
            }
        }
    }

    private fun emit(event: ASRServiceEvent) {
        eventsFlow.tryEmit(RecognitionSessionEvent.AsrEvent(event))
    }

    // Publishes without suspending; if the 256-slot buffer is full while a subscriber lags, the
    // event is dropped and an error log records its type and turn.
    private fun publishBackendEvent(
        event: QiduoduoBackendEvent,
        eventType: String,
        turnID: String?,
    ) {
        if (!backendEventsFlow.tryEmit(event)) {
            log(
                level = AppLogLevel.Error,
                name = "qiduoduo_ws_backend_event_publish_failed",
                message = "Qiduoduo WebSocket 业务事件发布失败",
                fields =
                    listOf(
                        AppLogField.string("event_type", eventType),
                        AppLogField.string("turn_id", turnID),
                    ),
            )
        }
    }

    // Sets Failed directly, without any teardown; callers that hold a socket run cleanup first. It
    // publishes StateChanged, an ASR Error carrying the reason code, and a connection-stage
    // backend Failed with no turn ID.
    internal fun fail(
        message: String,
        source: RecognitionFailureSource,
        code: String,
    ) {
        log(
            level = AppLogLevel.Error,
            name = "qiduoduo_ws_state_failed",
            message = "Qiduoduo WebSocket 会话进入失败状态",
            fields =
                listOf(
                    AppLogField.string("session_id", backendSessionID),
                    AppLogField.string("failure_source", source.name),
                    AppLogField.string("reason_code", code),
                    AppLogField.string("message", message),
                ),
        )
        stateFlow.value = RecognitionSessionState.Failed(message, source)
        eventsFlow.tryEmit(RecognitionSessionEvent.StateChanged(stateFlow.value))
        emit(ASRServiceEvent.Error(ASRServerError(message, "qiduoduo_backend", code, null, null)))
        publishBackendEvent(
            QiduoduoBackendEvent.Failed(null, "connection", message),
            "connection-failed",
            null,
        )
    }

    // Writes to the Asr domain, appending the error summary fields when an error is given.
    private fun log(
        level: AppLogLevel,
        name: String,
        message: String,
        fields: List<AppLogField> = emptyList(),
        error: Throwable? = null,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Asr,
                level,
                name,
                message,
                fields + (error?.let { AppLogField.errorSummary(it) }.orEmpty()),
            ),
        )
    }

    // Values taken under the lock in sendPCM, so encoding and sending can run after the lock is
    // released.
    private data class AudioSendSnapshot(
        val socket: WebSocket?,
        val sequence: Int,
        val deltaMilliseconds: Long,
        val frameCount: Long,
        val totalBytes: Long,
    )

    // Mutable per-turn counters, changed only under the lock in handleAudio; firstSequence keeps
    // the sequence of the turn's first frame.
    private data class AudioReceiveStats(
        var frameCount: Long = 0,
        var totalBytes: Long = 0,
        var firstSequence: Int? = null,
        var lastSequence: Int? = null,
    )

    // An open WAV writer and the absolute path of its file.
    private data class TurnAudio(
        val writer: QiduoduoWavStreamWriter,
        val filePath: String,
    )
}
