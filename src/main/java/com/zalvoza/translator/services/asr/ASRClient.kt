/*
 * Wraps an ASRTransport in a client for streaming speech recognition that speaks a JSON event
 * protocol. connect records the session language, moves the state to Connecting and opens the
 * transport. When the transport reports Connected, a session.update is sent; audio chunks then go
 * out as base64 input_audio_buffer.append events. Each incoming text frame is decoded twice: first
 * into an envelope to read its type, then into a payload class for that type. The result is turned
 * into an ASREvent on eventFlow, and every connection-state change is also published there. Two
 * top-level helpers turn states into log fields and classify network errors.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The client keeps the connection state and session language as mutable fields with no locking.
 * eventIDProvider runs once for each outgoing event. By default it gives "event_" followed by the
 * 32 hex digits of a random UUID with the dashes removed.
 */
class ASRClient(
    private val configuration: ASRClientConfiguration,
    private val transport: ASRTransport,
    private val eventIDProvider: () -> String = { "event_${UUID.randomUUID().toString().replace("-", "")}" },
) : ASRClientProtocol {
    // With no replay and a buffer of 64, events emitted while nobody collects are lost. When slow
    // collectors let the buffer fill, emit drops further events, because tryEmit fails instead of
    // suspending.
    private val mutableEvents = MutableSharedFlow<ASREvent>(extraBufferCapacity = 64)
    // ignoreUnknownKeys lets each payload class be decoded from the whole server message, even
    // though it holds keys the class does not declare. encodeDefaults=false and
    // explicitNulls=false leave unset and null fields out of outgoing JSON. So a session.update
    // carries no audio key, and it has no turn_detection when server VAD is off.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }
    // Set only by connect. It is read later when the session config is built and when previews and
    // final transcripts are made, so those carry the language chosen at connect time.
    private var sessionLanguage: String? = null

    override val eventFlow: SharedFlow<ASREvent> = mutableEvents
    // Only updateConnectionState writes this, so each change is also logged and emitted as
    // ConnectionStateChanged.
    override var connectionState: ASRClientConnectionState = ASRClientConnectionState.Idle
        private set

    init {
        // Registered in the constructor, so every transport event from the first connect onward
        // goes through handleTransportEvent.
        transport.setOnEvent(::handleTransportEvent)
    }

    // A null sourceLanguage falls back to configuration.language; the result may still be null.
    // The state becomes Connecting before transport.connect is called. If the transport reported
    // Connected, Failed or Disconnected from inside connect, setting Connecting afterwards would
    // overwrite that outcome.
    override fun connect(sourceLanguage: String?) {
        sessionLanguage = sourceLanguage ?: configuration.language
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                operation = "客户端连接请求",
                message = "ASR客户端开始连接",
                fields = listOf(AppLogField.language(sessionLanguage)),
            ),
        )
        updateConnectionState(ASRClientConnectionState.Connecting)
        transport.connect()
    }

    // Only Disconnecting is set here. Disconnected is set later, when the transport reports it.
    override fun disconnect() {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                operation = "客户端断开请求",
                message = "ASR客户端请求断开",
            ),
        )
        updateConnectionState(ASRClientConnectionState.Disconnecting)
        transport.disconnect()
    }

    // The bytes are sent as-is, base64-encoded. The session.update declares "pcm" at 16000 Hz, so
    // the server reads these bytes in that format. Every chunk gets a new event id.
    override fun sendAudio(data: ByteArray) {
        send(
            ClientEvent(
                eventID = eventIDProvider(),
                type = "input_audio_buffer.append",
                audio = Base64.getEncoder().encodeToString(data),
            ),
        )
    }

    // A transport Connected does not make the client Connected. It only triggers the
    // session.update, and the state becomes Connected when the server answers with session.created
    // or session.updated. Binary frames are ignored.
    private fun handleTransportEvent(event: ASRTransportEvent) {
        when (event) {
            ASRTransportEvent.Connected -> sendSessionUpdate()
            is ASRTransportEvent.Disconnected -> updateConnectionState(ASRClientConnectionState.Disconnected(event.reason))
            is ASRTransportEvent.Text -> handleMessage(event.text)
            is ASRTransportEvent.Binary -> Unit
            is ASRTransportEvent.Error -> {
                // For example, an UnknownHostException gives the fixed "network unavailable" text,
                // while an IllegalStateException("closed") gives "closed".
                val message = userFacingTransportErrorMessage(event.error)
                // Only the message is filled in; type, code, param and the last field are all null
                // for transport errors.
                emit(
                    ASREvent.Error(
                        ASRServerError(message, null, null, null, null),
                    ),
                )
                // The Error event goes out before Failed, so collectors see the cause before the
                // state change.
                updateConnectionState(ASRClientConnectionState.Failed(message))
            }
        }
    }

    // Network failures, as judged by isNetworkConnectivityFailure, get one fixed Chinese message
    // for the user. Other errors show their own message, or toString() when the message is null.
    private fun userFacingTransportErrorMessage(error: Throwable): String {
        return if (error.isNetworkConnectivityFailure()) {
            "当前网络不可用，请检查网络后重试"
        } else {
            error.message ?: error.toString()
        }
    }

    private fun sendSessionUpdate() {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                operation = "会话配置已发送",
                message = "ASR会话配置已发送",
                fields = listOf(
                    AppLogField.language(sessionLanguage),
                    AppLogField.bool("服务端VAD开启", configuration.enableServerVAD),
                    AppLogField.int("VAD静音毫秒", configuration.vadSilenceDurationMS),
                ),
            ),
        )
        // session.update must be the first event after the transport connects. It sets the audio
        // format, the sample rate, the transcription language and optional server-side turn
        // detection.
        send(
            ClientEvent(
                eventID = eventIDProvider(),
                type = "session.update",
                session = SessionUpdatePayload(
                    audioFormat = "pcm",
                    sampleRate = 16000,
                    inputAudioTranscription = InputAudioTranscriptionPayload(
                        language = sessionLanguage,
                    ),
                    turnDetection = if (configuration.enableServerVAD) {
                        TurnDetectionPayload(
                            "server_vad",
                            threshold = configuration.vadThreshold,
                            silenceDurationMS = configuration.vadSilenceDurationMS,
                        )
                    } else {
                        null
                    },
                ),
            ),
        )
    }

    // Encodes with the shared Json settings and passes the string to the transport. Errors from
    // encoding or sending are not caught here.
    private fun send(event: ClientEvent) {
        transport.send(
            json.encodeToString(event),
        )
    }

    // A frame that cannot be decoded even as an envelope is logged with its length only and then
    // dropped. Neither the state nor the event flow changes.
    private fun handleMessage(message: String) {
        val envelope = runCatching {
            json.decodeFromString<ServerEnvelope>(message)
        }.getOrNull() ?: run {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Asr,
                    level = AppLogLevel.Error,
                    operation = "服务端事件解析失败",
                    message = "ASR服务端事件解析失败",
                    fields = listOf(AppLogField.contentLength("服务端消息", message)),
                ),
            )
            return
        }

        // The throttle key includes the event type, so frequent types such as transcription text
        // are logged at most once per second each. Rarer types are not hidden by them.
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Debug,
                operation = "服务端事件已收到",
                message = "ASR服务端事件已收到",
                fields = listOf(
                    AppLogField.asrServerEventType(envelope.type),
                    AppLogField.contentLength("服务端消息", message),
                ),
                throttle = AppLogThrottle.PerKey(
                    key = "asr.client.server.${envelope.type}",
                    minimumIntervalMs = 1_000,
                ),
            ),
        )

        when (envelope.type) {
            "session.created", "session.updated" -> {
                // Both session types lead to Connected. A later session.updated emits another
                // Connected with the id it carries.
                val payload = decodeOrLog<SessionPayload>(message, envelope.type) ?: return
                updateConnectionState(ASRClientConnectionState.Connected(sessionID = payload.session.id))
            }

            "conversation.item.input_audio_transcription.text" -> {
                val payload = decodeOrLog<TranscriptPreviewPayload>(message, envelope.type) ?: return
                val itemID = payload.itemID
                // A null or empty item_id counts as a protocol violation. The client goes to
                // Failed and no preview is emitted. The transport itself is not closed here.
                if (itemID.isNullOrEmpty()) {
                    failForProtocolViolation(
                        message = "transcription_text 缺少 item_id",
                        code = "MissingItemID",
                        param = "item_id",
                    )
                    return
                }
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Debug,
                        operation = "预览已更新",
                        message = "ASR预览转写已更新",
                        fields = listOf(
                            AppLogField.asrItemID(itemID),
                            AppLogField.contentLength("稳定文本", payload.text),
                            AppLogField.contentLength("暂存文本", payload.stash),
                        ),
                        throttle = AppLogThrottle.PerKey(
                            key = "asr.preview.$itemID",
                            minimumIntervalMs = 1_000,
                        ),
                    ),
                )
                // The throttle above limits only the log. Every preview is still emitted.
                emit(ASREvent.TranscriptPreviewUpdated(payload.makePreview(itemID, sessionLanguage)))
            }

            "conversation.item.input_audio_transcription.failed" -> {
                // A failed transcription is reported for its item only. Unlike a server "error",
                // it leaves the connection state unchanged.
                val payload = decodeOrLog<TranscriptionFailedPayload>(message, envelope.type) ?: return
                val itemID = payload.itemID
                if (itemID.isNullOrEmpty()) {
                    failForProtocolViolation(
                        message = "transcription_failed 缺少 item_id",
                        code = "MissingItemID",
                        param = "item_id",
                    )
                    return
                }
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Error,
                        operation = "转写失败",
                        message = "ASR转写失败",
                        fields = listOf(
                            AppLogField.asrItemID(itemID),
                            AppLogField.string("错误类型", payload.error.type),
                            AppLogField.string("错误码", payload.error.code),
                            AppLogField.errorDetail(payload.error.message),
                        ),
                    ),
                )
                emit(
                    ASREvent.TranscriptionFailed(
                        payload.makeFailure(itemID),
                    ),
                )
            }

            "conversation.item.input_audio_transcription.completed" -> {
                // Blank transcripts are still emitted as finalized. The log marks them with the
                // empty flag so they can be told apart.
                val payload = decodeOrLog<TranscriptCompletedPayload>(message, envelope.type) ?: return
                val itemID = payload.itemID
                if (itemID.isNullOrEmpty()) {
                    failForProtocolViolation(
                        message = "transcription_completed 缺少 item_id",
                        code = "MissingItemID",
                        param = "item_id",
                    )
                    return
                }
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        operation = "最终转写已收到",
                        message = "ASR最终转写已收到",
                        fields = listOf(
                            AppLogField.asrItemID(itemID),
                            AppLogField.contentLength("转写文本", payload.transcript),
                            AppLogField.bool("转写为空", payload.transcript.isBlank()),
                        ),
                    ),
                )
                emit(ASREvent.TranscriptFinalized(payload.makeFinalTranscript(itemID, sessionLanguage)))
            }

            "input_audio_buffer.speech_started" -> {
                // audio_start_ms comes from the server payload and is passed on as-is.
                val payload = decodeOrLog<SpeechStartedPayload>(message, envelope.type) ?: return
                val itemID = payload.itemID
                if (itemID.isNullOrEmpty()) {
                    failForProtocolViolation(
                        message = "speech_started 缺少 item_id",
                        code = "MissingItemID",
                        param = "item_id",
                    )
                    return
                }
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        operation = "语音开始",
                        message = "ASR检测到语音开始",
                        fields = listOf(
                            AppLogField.asrItemID(itemID),
                            AppLogField.durationMillis("音频开始毫秒", payload.audioStartMS),
                        ),
                    ),
                )
                emit(
                    ASREvent.SpeechStarted(
                        itemID = itemID,
                        audioStartMs = payload.audioStartMS,
                    ),
                )
            }

            "input_audio_buffer.speech_stopped" -> {
                val payload = decodeOrLog<SpeechStoppedPayload>(message, envelope.type) ?: return
                val itemID = payload.itemID
                if (itemID.isNullOrEmpty()) {
                    failForProtocolViolation(
                        message = "speech_stopped 缺少 item_id",
                        code = "MissingItemID",
                        param = "item_id",
                    )
                    return
                }
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        operation = "语音结束",
                        message = "ASR检测到语音结束",
                        fields = listOf(
                            AppLogField.asrItemID(itemID),
                            AppLogField.durationMillis("音频结束毫秒", payload.audioEndMS),
                        ),
                    ),
                )
                emit(
                    ASREvent.SpeechStopped(
                        itemID = itemID,
                        audioEndMs = payload.audioEndMS,
                    ),
                )
            }

            "session.finished" -> {
                // No payload is decoded for session.finished, and the connection state stays as it
                // was. Collectors decide what to do with SessionFinished.
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        operation = "会话已结束",
                        message = "ASR会话已结束",
                    ),
                )
                emit(ASREvent.SessionFinished)
            }

            "error" -> {
                // A server error is fatal to the client state: Error is emitted first, then Failed
                // with the error's message.
                val payload = decodeOrLog<ServerErrorPayload>(message, envelope.type) ?: return
                val error = payload.makeError()
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Error,
                        operation = "服务端错误",
                        message = "ASR服务端返回错误",
                        fields = listOf(
                            AppLogField.string("错误类型", error.type),
                            AppLogField.string("错误码", error.code),
                            AppLogField.string("错误参数", error.param),
                            AppLogField.errorDetail(error.message),
                        ),
                    ),
                )
                emit(ASREvent.Error(error))
                updateConnectionState(ASRClientConnectionState.Failed(error.message))
            }

            else -> {
                // Unknown event types are dropped after a debug log throttled per type. This keeps
                // new server events from affecting the client.
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Debug,
                        operation = "服务端事件已忽略",
                        message = "ASR服务端事件已忽略",
                        fields = listOf(AppLogField.asrServerEventType(envelope.type)),
                        throttle = AppLogThrottle.PerKey(
                            key = "asr.ignored.${envelope.type}",
                            minimumIntervalMs = 1_000,
                        ),
                    ),
                )
            }
        }
    }

    // Decodes a typed payload; logs and returns null when decoding fails.
    private inline fun <reified T> decodeOrLog(message: String, eventType: String): T? {
        // The whole message is decoded again into T. Unknown keys are ignored, but a missing
        // required field or a wrong type fails, and callers then return without emitting anything.
        return runCatching {
            json.decodeFromString<T>(message)
        }.onFailure { error ->
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Asr,
                    level = AppLogLevel.Error,
                    operation = "事件载荷解析失败",
                    message = "ASR事件载荷解析失败",
                    fields = listOf(
                        AppLogField.asrServerEventType(eventType),
                        AppLogField.contentLength("服务端消息", message),
                    ) + AppLogField.errorSummary(error),
                ),
            )
        }.getOrNull()
    }

    // Every call emits, even if the new state equals the old one. The field is assigned before
    // emitting, so a collector reading connectionState sees the new value.
    private fun updateConnectionState(state: ASRClientConnectionState) {
        connectionState = state
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                operation = "客户端状态变化",
                message = "ASR客户端状态已变化",
                fields = state.logFields(),
            ),
        )
        emit(ASREvent.ConnectionStateChanged(state))
    }

    // Used when a required field is missing. It builds a local error of type protocol_error, then
    // emits Error followed by Failed in the same order as a server error.
    private fun failForProtocolViolation(message: String, code: String, param: String) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Error,
                operation = "协议异常",
                message = "ASR协议异常",
                fields = listOf(
                    AppLogField.string("错误码", code),
                    AppLogField.string("错误参数", param),
                    AppLogField.errorDetail(message),
                ),
            ),
        )
        val error = ASRServerError(
            message = message,
            type = "protocol_error",
            code = code,
            param = param,
            null,
        )
        emit(ASREvent.Error(error))
        updateConnectionState(ASRClientConnectionState.Failed(message))
    }

    // tryEmit never suspends and its result is ignored. This lets emit be called from transport
    // callbacks, but events beyond the buffer are silently dropped.
    private fun emit(event: ASREvent) {
        mutableEvents.tryEmit(event)
    }
}

/**
 * The when is exhaustive over the states, so adding a state needs a new branch here. Connected
 * adds the session id, Disconnected adds its reason as a content-length field, and Failed adds its
 * message as error detail.
 */
internal fun ASRClientConnectionState.logFields(): List<AppLogField> =
    when (this) {
        ASRClientConnectionState.Idle ->
            listOf(
                AppLogField.string("连接状态", "空闲"),
            )

        ASRClientConnectionState.Connecting ->
            listOf(
                AppLogField.string("连接状态", "连接中"),
            )

        is ASRClientConnectionState.Connected ->
            listOf(
                AppLogField.string("连接状态", "已连接"),
                AppLogField.asrSessionID(sessionID),
            )

        ASRClientConnectionState.Disconnecting ->
            listOf(
                AppLogField.string("连接状态", "断开中"),
            )

        is ASRClientConnectionState.Disconnected ->
            listOf(
                AppLogField.string("连接状态", "已断开"),
                AppLogField.contentLength("断开原因", reason),
            )

        is ASRClientConnectionState.Failed ->
            listOf(
                AppLogField.string("连接状态", "失败"),
                AppLogField.errorDetail(message),
            )
    }

/**
 * The four exception types checked first count as network failures straight away. ConnectException
 * and NoRouteToHostException are SocketException subclasses, so they must be checked before the
 * general SocketException branch below.
 */
internal fun Throwable.isNetworkConnectivityFailure(): Boolean {
    if (
        this is UnknownHostException ||
        this is NoRouteToHostException ||
        this is ConnectException ||
        this is SocketTimeoutException
    ) {
        return true
    }
    // Generic socket errors only count when the message points at lost connectivity
    if (this is SocketException) {
        // The message test ignores case. For example, "Connection reset" gives false, and because
        // this branch returns, the SocketException's cause is never checked.
        val message = message.orEmpty()
        return message.contains("Network is unreachable", ignoreCase = true) ||
            message.contains("Software caused connection abort", ignoreCase = true) ||
            message.contains("failed to connect", ignoreCase = true)
    }
    // Any other exception is judged by its cause chain. For example, an IOException wrapping an
    // UnknownHostException gives true. With no cause, the result is false.
    val cause = cause ?: return false
    return cause.isNetworkConnectivityFailure()
}
