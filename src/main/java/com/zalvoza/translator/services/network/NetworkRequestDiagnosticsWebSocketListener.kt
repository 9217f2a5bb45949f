/*
 * Wraps an OkHttp WebSocketListener, forwarding each callback to the delegate while recording
 * handshake state and logging at most one terminal failure per socket. onOpen stores the handshake
 * status code and protocol under a shared lock. onClosed and onFailure compete for a single
 * terminalFailureLogged flag, so whichever runs first emits the event. Each failure is classified
 * into a stage from the handshake state and any response. emit then builds a field list from the
 * request, its diagnostic tag, elapsed time and device network fields, and passes it to logEvent
 * before control returns to the delegate.
 */
package com.zalvoza.translator.services.network

import android.content.Context
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class NetworkRequestDiagnosticsWebSocketListener(
    private val request: Request,
    private val service: String,
    private val delegate: WebSocketListener,
    private val contextProvider: () -> Context? = { NetworkDiagnosticsEnvironment.applicationContext },
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
) : WebSocketListener() {
    // Captured at construction, so elapsed_ms counts from when the listener was created, not from
    // any later connection step.
    private val startedAtNanos = System.nanoTime()
    // Guards the mutable flags below, because callbacks and emit read and write them from
    // whichever thread invokes the listener.
    private val lock = Any()
    private var handshakeSucceeded = false
    // Flipped once by whichever terminal callback claims it first; every later onClosed or
    // onFailure skips logging but still delegates.
    private var terminalFailureLogged = false
    private var handshakeResponseCode: Int? = null
    private var negotiatedProtocol: Protocol? = null
    private var closed = false

    override fun onOpen(
        webSocket: WebSocket,
        response: Response,
    ) {
        // Stored before delegating, so a failure after open reports the transport stage and the
        // handshake status code.
        synchronized(lock) {
            handshakeSucceeded = true
            handshakeResponseCode = response.code
            negotiatedProtocol = response.protocol
        }
        delegate.onOpen(webSocket, response)
    }

    override fun onMessage(
        webSocket: WebSocket,
        text: String,
    ) {
        delegate.onMessage(webSocket, text)
    }

    override fun onMessage(
        webSocket: WebSocket,
        bytes: ByteString,
    ) {
        delegate.onMessage(webSocket, bytes)
    }

    override fun onClosing(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    ) {
        delegate.onClosing(webSocket, code, reason)
    }

    override fun onClosed(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    ) {
        // Only the first terminal failure of a socket is logged.
        val shouldEmit = synchronized(lock) {
            closed = true
            // Close code 1000 is treated as normal and never logged. For example, a close with
            // 1011 and no earlier failure emits network_request_failed carrying that code and
            // reason.
            if (code != NORMAL_CLOSE_CODE && !terminalFailureLogged) {
                terminalFailureLogged = true
                true
            } else {
                false
            }
        }
        if (shouldEmit) {
            emitFailure(
                stage = failureStage(response = null),
                response = null,
                error = null,
                closeCode = code,
                closeReason = reason,
                httpFailed = false,
            )
        }
        delegate.onClosed(webSocket, code, reason)
    }

    override fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?,
    ) {
        // A response before open that is not 101 counts as an HTTP failure. For example, a 401
        // handshake response logs network_request_http_failed at Warning level, while a missing
        // response goes to emitFailure instead.
        val isHttpResponse = !isHandshakeComplete && response != null && response.code != SWITCHING_PROTOCOLS
        val shouldEmit = synchronized(lock) {
            if (terminalFailureLogged) {
                false
            } else {
                terminalFailureLogged = true
                true
            }
        }
        if (shouldEmit) {
            if (isHttpResponse) {
                emit(
                    name = "network_request_http_failed",
                    level = AppLogLevel.Warning,
                    message = "WebSocket 握手收到非成功 HTTP 响应",
                    stage = "websocket_handshake",
                    response = response,
                    error = t,
                    closeCode = null,
                    closeReason = null,
                    httpFailed = true,
                )
            } else {
                emitFailure(
                    stage = failureStage(response),
                    response = response,
                    error = t,
                    closeCode = null,
                    closeReason = null,
                    httpFailed = false,
                )
            }
        }
        delegate.onFailure(webSocket, t, response)
    }

    // Read under the lock so a concurrent onOpen is seen consistently.
    private val isHandshakeComplete: Boolean
        get() = synchronized(lock) { handshakeSucceeded }

    // Order matters here: a completed handshake wins even when a response is present, so post-open
    // failures are never labelled as handshake failures.
    private fun failureStage(response: Response?): String = when {
        isHandshakeComplete -> "websocket_transport"
        response != null -> "websocket_handshake"
        else -> "websocket_connection_setup"
    }

    private fun emitFailure(
        stage: String,
        response: Response?,
        error: Throwable?,
        closeCode: Int?,
        closeReason: String?,
        httpFailed: Boolean,
    ) {
        emit(
            name = "network_request_failed",
            level = AppLogLevel.Error,
            message = "WebSocket 网络请求失败",
            stage = stage,
            response = response,
            error = error,
            closeCode = closeCode,
            closeReason = closeReason,
            httpFailed = httpFailed,
        )
    }

    private fun emit(
        name: String,
        level: AppLogLevel,
        message: String,
        stage: String,
        response: Response?,
        error: Throwable?,
        closeCode: Int?,
        closeReason: String?,
        httpFailed: Boolean,
    ) {
        // The tag may be absent. In that case operation falls back to the service name and
        // request_id is left out.
        val tag = request.tag(NetworkRequestDiagnosticTag::class.java)
        val fields = buildList {
            add(AppLogField.string("service", service))
            add(AppLogField.string("operation", tag?.operation ?: service))
            tag?.requestID?.let { add(AppLogField.string("request_id", it)) }
            add(AppLogField.string("http_method", request.method))
            add(AppLogField.string("endpoint_host", request.url.host))
            add(AppLogField.string("endpoint_path", request.url.encodedPath))
            add(AppLogField.string("failed_stage", stage))
            add(AppLogField.bool("http_failed", httpFailed))
            add(AppLogField.durationMillis(key = "elapsed_ms", value = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos)))
            add(AppLogField.bool(key = "websocket_handshake_succeeded", value = isHandshakeComplete))
            add(AppLogField.bool(key = "websocket_closed", value = synchronized(lock) { closed }))
            // True when a response was passed in or the handshake already opened, since onOpen
            // implies headers arrived.
            add(AppLogField.bool(key = "response_headers_received", value = response != null || isHandshakeComplete))
            (response?.code ?: handshakeResponseCode)?.let { add(AppLogField.int("http_status", it)) }
            add(AppLogField.string("connection_reused", "unknown"))
            add(AppLogField.string("protocol", negotiatedProtocol?.toString() ?: "unknown"))
            closeCode?.let { add(AppLogField.int(key = "websocket_close_code", value = it)) }
            closeReason?.let { add(AppLogField.string(key = "websocket_close_reason", value = it)) }
            // Any exception from gathering network fields is replaced by a single
            // network_transport field set to unknown.
            addAll(runCatching { networkFields(contextProvider()) }.getOrElse { listOf(AppLogField.string("network_transport", "unknown")) })
            error?.let { addAll(AppLogField.errorSummary(it)) }
        }
        // Exceptions from the logger are discarded so they do not escape into the OkHttp callback
        // before the delegate runs.
        runCatching {
            logEvent(
                AppLogEvent(
                    domain = AppLogDomain.Network,
                    level = level,
                    name = name,
                    message = message,
                    fields = fields,
                ),
            )
        }
    }

    private companion object {
        /**
         * WebSocket normal-closure code; any other close code is logged as a failure.
         */
        const val NORMAL_CLOSE_CODE = 1000
        /**
         * HTTP Switching Protocols status, the expected successful handshake reply.
         */
        const val SWITCHING_PROTOCOLS = 101
    }
}
