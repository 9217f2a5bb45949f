/*
 * Connects to the ASR WebSocket endpoint through OkHttp, sends text frames and passes socket
 * callbacks to onEvent as ASRTransportEvent values. Every connect and close raises a generation
 * counter under the lock, and each listener keeps the generation of its own socket. emitIfCurrent
 * uses that generation to drop callbacks from any socket that has since been replaced or closed.
 * After disconnect, the closed socket's first Disconnected or Error event is still let through,
 * once. connect closes the previous socket first, builds the new one outside the lock, and
 * installs it only if no other connect or close ran in the meantime.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * A read timeout of 0 turns off OkHttp's read timeout, so a quiet stream is not cut;
 * webSocketFactory can be replaced to supply sockets that do not come from httpClient.
 */
class ASRStarscreamTransport(
    private val configuration: ASRClientConfiguration,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build(),
    private val webSocketFactory: (Request, WebSocketListener) -> WebSocket = { request, listener ->
        httpClient.newWebSocket(request, listener)
    }
) : ASRTransport {
    // Called on OkHttp's listener threads, not on the thread that called connect.
    override var onEvent: ((ASRTransportEvent) -> Unit)? = null
    private val lock = Any()
    private var socket: WebSocket? = null
    // Raised by every connect and close; a listener whose captured generation no longer matches
    // this value belongs to a stale socket.
    private var socketGeneration: Long = 0
    // Socket closed by disconnect(); its generation here is always its creation generation plus
    // one, and it is cleared once its terminal event is forwarded or a later connect starts.
    private var closingSocket: WebSocket? = null
    private var closingSocketGeneration: Long = 0

    override fun connect() {
        // Logs only the part of the URL before '?', so query parameters stay out of the log.
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                name = "传输连接请求",
                message = "ASR传输开始连接",
                fields = listOf(
                    AppLogField.string(
                        "连接地址",
                        configuration.websocketURL.substringBefore("?")
                    )
                )
            )
        )
        // Closes any current socket without forwarding its terminal event, and clears a socket
        // still pending from an earlier disconnect.
        closeSocket(emitTermination = false)

        val generation: Long
        synchronized(lock) {
            // Example: from 0, closeSocket raises the counter to 1 and this line raises it to 2,
            // so the new listener captures 2.
            socketGeneration += 1
            generation = socketGeneration
        }
        // Created outside the lock; OkHttp may call the listener before the socket is stored,
        // which emitIfCurrent accepts while socket is still null.
        val createdSocket = webSocketFactory(makeRequest(), makeListener(generation))
        synchronized(lock) {
            // A newer connect or close happened while the socket was being created.
            if (socketGeneration == generation) {
                socket = createdSocket
            } else {
                // Its listener holds an outdated generation, so none of its callbacks are
                // forwarded.
                createdSocket.close(1000, null)
            }
        }
    }

    override fun disconnect() {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                name = "传输断开请求",
                message = "ASR传输请求断开"
            )
        )
        // Unlike connect, this keeps the closed socket so that its onClosed or onFailure is still
        // delivered once.
        closeSocket(emitTermination = true)
    }

    override fun send(text: String) {
        // Reads the socket under the lock but sends outside it; with no current socket the text is
        // dropped without an error.
        val current = synchronized(lock) { socket }
        current?.send(text)
    }

    // Resolves the API key on every call and sends it as a bearer Authorization header.
    internal fun makeRequest(): Request {
        return Request.Builder()
            .url(configuration.websocketURL)
            .header("Authorization", "bearer ${AISecretsRuntimeAPIKey.resolve(configuration.apiKey)}")
            .header("User-Agent", "TranslatorApp/Android")
            .build()
    }

    // Each callback logs first and then passes its event to emitIfCurrent with this listener's
    // generation and the socket OkHttp reports.
    private fun makeListener(generation: Long): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        name = "传输已连接",
                        message = "ASR传输已连接",
                        fields = listOf(
                            AppLogField.generation(generation.toInt()),
                            AppLogField.int("HTTP状态码", response.code)
                        )
                    )
                )
                emitIfCurrent(webSocket, generation, ASRTransportEvent.Connected)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The type is used only for the log field and the throttle key, so each message
                // type is throttled separately at a 1000 ms interval.
                val event = serverEventTypeForLog(text)
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Debug,
                        name = "传输文本消息",
                        message = "ASR传输收到文本消息",
                        fields = listOf(
                            AppLogField.generation(generation.toInt()),
                            AppLogField.asrServerEventType(event),
                            AppLogField.contentLength("文本消息", text)
                        ),
                        throttle = AppLogThrottle.PerKey(
                            key = "asr.transport.text.${event}",
                            intervalMillis = 1_000
                        )
                    )
                )
                emitIfCurrent(webSocket, generation, ASRTransportEvent.Text(text))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Debug,
                        name = "传输二进制消息",
                        message = "ASR传输收到二进制消息",
                        fields = listOf(
                            AppLogField.generation(generation.toInt()),
                            AppLogField.payloadLength("二进制长度", bytes.size)
                        ),
                        throttle = AppLogThrottle.PerKey(
                            key = "asr.transport.binary",
                            intervalMillis = 1_000
                        )
                    )
                )
                emitIfCurrent(webSocket, generation, ASRTransportEvent.Binary(bytes.toByteArray()))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Info,
                        name = "传输已关闭",
                        message = "ASR传输已关闭",
                        fields = listOf(
                            AppLogField.generation(generation.toInt()),
                            AppLogField.int("关闭码", code),
                            AppLogField.contentLength("关闭原因", reason)
                        )
                    )
                )
                emitIfCurrent(webSocket, generation, ASRTransportEvent.Disconnected(reason, code))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Asr,
                        level = AppLogLevel.Error,
                        name = "传输错误",
                        message = "ASR传输发生错误",
                        fields = listOf(
                            AppLogField.generation(generation.toInt()),
                            AppLogField.string(
                                "网络阶段",
                                "WebSocket连接"
                            ),
                            AppLogField.string(
                                "HTTP状态码",
                                response?.code?.toString() ?: "无"
                            )
                        ) + AppLogField.errorSummary(t)
                    )
                )
                // onFailure can arrive instead of onClosed; either one counts as the terminal
                // event of a disconnected socket.
                emitIfCurrent(webSocket, generation, ASRTransportEvent.Error(t))
            }
        }
    }

    private fun closeSocket(emitTermination: Boolean) {
        val current: WebSocket?
        synchronized(lock) {
            // Raising the generation here makes every later callback from the old listener fail
            // the current-socket check.
            socketGeneration += 1
            val closingGeneration = socketGeneration
            current = socket
            socket = null
            if (emitTermination) {
                // Remember the socket so its final close/error event still reaches the listener.
                closingSocket = current
                closingSocketGeneration = closingGeneration
            } else {
                closingSocket = null
            }
        }
        // Closed with the normal-closure code 1000, after the lock is released.
        current?.close(1000, null)
    }

    // Forwards events only from the current socket, or the terminal event of a socket closed via disconnect().
    private fun emitIfCurrent(webSocket: WebSocket, generation: Long, event: ASRTransportEvent) {
        val shouldEmit = synchronized(lock) {
            // socket == null admits callbacks that arrive after the socket is created but before
            // connect stores it.
            val current = socketGeneration == generation &&
                (socket == null || socket === webSocket)
            // Example: a socket created at generation 2 and closed by disconnect() gets
            // closingSocketGeneration 3, which is 2 + 1; a later connect clears closingSocket, so
            // any pending event is dropped.
            val closing = closingSocketGeneration == generation + 1 &&
                closingSocket === webSocket &&
                (event is ASRTransportEvent.Disconnected || event is ASRTransportEvent.Error)
            if (closing) {
                // Cleared so that only the first terminal event of that socket is forwarded.
                closingSocket = null
            }
            current || closing
        }
        if (shouldEmit) {
            // Invoked outside the lock, on the thread that delivered the callback.
            onEvent?.invoke(event)
        }
    }
}

/**
 * Finds the first "type" key and returns the text between the next two double quotes after its
 * colon, or unknown when a step finds nothing; for {"type":"final"} the marker is at 1, the colon
 * at 7 and the quotes at 8 and 14, giving final.
 */
internal fun serverEventTypeForLog(text: String): String {
    val marker = "\"type\""
    val markerStart = text.indexOf(marker).takeIf { it >= 0 } ?: return "unknown"
    val colonStart = text.indexOf(':', startIndex = markerStart + marker.length)
        .takeIf { it >= 0 } ?: return "unknown"
    val firstQuote = text.indexOf('"', startIndex = colonStart + 1).takeIf { it >= 0 } ?: return "unknown"
    val lastQuote = text.indexOf('"', startIndex = firstQuote + 1).takeIf { it >= 0 } ?: return "unknown"
    return text.substring(firstQuote + 1, lastQuote)
}
