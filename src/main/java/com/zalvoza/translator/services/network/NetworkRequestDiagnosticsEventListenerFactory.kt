/*
 * Logs diagnostic events for OkHttp calls that fail or end with a non-success HTTP status. The
 * factory builds one Listener per call. As OkHttp fires its callbacks, the Listener records when
 * each phase started and how long it took (DNS, TCP connect, TLS, request headers and body,
 * response headers and body), along with addresses, proxy, protocol and reuse. When the call fails
 * it logs an error event with the inferred failing stage. When it ends with a non-success code it
 * logs a warning. Both paths go through emit, which turns every recorded field into one
 * Network-domain AppLogEvent.
 */
package com.zalvoza.translator.services.network

import android.content.Context
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * The context provider and log sink are constructor parameters, so a caller can swap them out.
 * Both are handed unchanged to every Listener.
 */
class NetworkRequestDiagnosticsEventListenerFactory(
    private val service: String,
    private val contextProvider: () -> Context? = { NetworkDiagnosticsEnvironment.applicationContext },
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log
) : EventListener.Factory {

    // OkHttp calls this once per call, so all phase state below belongs to a single call and is
    // never shared between calls.
    override fun create(call: Call): EventListener {
        return Listener(
            call = call,
            service = service,
            contextProvider = contextProvider,
            logEvent = logEvent
        )
    }

    // Fields start empty or false and are filled in only by the callbacks that actually fire. A
    // field still null or false at emit time means its phase never began or never finished.
    private class Listener(
        private val call: Call,
        private val service: String,
        private val contextProvider: () -> Context?,
        private val logEvent: (AppLogEvent) -> Unit
    ) : EventListener() {
        /**
         * Captured at construction, which is when create runs for the call. It is the base for the
         * total elapsed_ms.
         */
        private val startedAtNanos = System.nanoTime()
        private val request = call.request()
        private val diagnosticTag = request.tag(NetworkRequestDiagnosticTag::class.java)
        /**
         * A tag operation that is missing or blank falls back to the service name, so the
         * operation field is never empty.
         */
        private val operation = diagnosticTag?.operation?.takeIf { it.isNotBlank() } ?: service

        /**
         * Each phase keeps the same pattern: a start timestamp, a duration set only on completion,
         * and started/completed flags that drive the status strings and inferFailureStage.
         */
        private var dnsStartedAtNanos: Long? = null
        private var dnsElapsedMillis: Long? = null
        private var dnsStarted = false
        private var dnsCompleted = false
        /**
         * Holds the textual addresses from the last dnsEnd. Entries whose host address is null or
         * blank are dropped.
         */
        private var resolvedAddresses: List<String> = emptyList()

        private var connectStartedAtNanos: Long? = null
        private var connectElapsedMillis: Long? = null
        private var connectStarted = false
        private var connectCompleted = false
        /**
         * These two lists get one entry per connectFailed. They are appended in step, so the same
         * index refers to the same attempt.
         */
        private val failedConnectAddresses = mutableListOf<String>()
        private val failedConnectErrorTypes = mutableListOf<String>()

        private var tlsStartedAtNanos: Long? = null
        private var tlsElapsedMillis: Long? = null
        private var tlsStarted = false
        private var tlsCompleted = false

        private var requestHeadersStartedAtNanos: Long? = null
        private var requestHeadersElapsedMillis: Long? = null
        private var requestHeadersStarted = false
        private var requestHeadersCompleted = false
        private var requestBodyStartedAtNanos: Long? = null
        private var requestBodyElapsedMillis: Long? = null
        private var requestBodyBytes: Long? = null

        private var responseHeadersStartedAtNanos: Long? = null
        private var responseHeadersElapsedMillis: Long? = null
        private var responseHeadersReceived = false
        private var responseCode: Int? = null
        private var responseBodyStartedAtNanos: Long? = null
        private var responseBodyElapsedMillis: Long? = null
        private var responseBodyBytes: Long? = null

        /**
         * Stays null until connectionAcquired runs, so emit can report "unknown" for a call that
         * never got a connection.
         */
        private var connectionReused: Boolean? = null
        private var connectionAcquired = false
        private var connectedAddress: String? = null
        private var proxyType: String? = null
        private var protocol: Protocol? = null
        /**
         * Guards emitFailure so that at most one error event is logged per call.
         */
        private var failureEmitted = false

        override fun dnsStart(call: Call, domainName: String) {
            dnsStarted = true
            dnsStartedAtNanos = System.nanoTime()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsCompleted = true
            dnsElapsedMillis = elapsedSince(dnsStartedAtNanos)
            resolvedAddresses = inetAddressList.map { it.hostAddress.orEmpty() }.filter { it.isNotBlank() }
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStarted = true
            connectStartedAtNanos = System.nanoTime()
            // Clears any duration left over from an earlier failed route attempt. The TCP timing
            // then reflects only the current attempt, counted from this new start.
            connectElapsedMillis = null
            connectedAddress = inetSocketAddress.hostString
            proxyType = proxy.type().name.lowercase(Locale.US)
        }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            connectCompleted = true
            connectElapsedMillis = elapsedSince(connectStartedAtNanos)
            connectedAddress = inetSocketAddress.hostString
            proxyType = proxy.type().name.lowercase(Locale.US)
            this.protocol = protocol
        }

        override fun connectionAcquired(call: Call, connection: Connection) {
            connectionAcquired = true
            // A connection acquired without a completed connect in this call came from the pool.
            connectionReused = !connectCompleted
            // Overwrites the address recorded by connect callbacks with the socket's remote
            // address. This also covers pooled connections, where no connect callbacks fire.
            connectedAddress = connection.socket().remoteSocketAddress.toString()
            proxyType = connection.route().proxy.type().name.lowercase(Locale.US)
            protocol = connection.protocol()
        }

        override fun connectFailed(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
            ioe: IOException
        ) {
            // The count includes every attempt, so it can exceed the number of distinct failed
            // addresses shown in the log.
            connectFailureCount += 1
            // connectCompleted is left false here. Unless a later attempt reaches connectEnd,
            // tcp_status stays failed_or_incomplete and inferFailureStage can pick "tcp".
            connectElapsedMillis = elapsedSince(connectStartedAtNanos)
            failedConnectAddresses += inetSocketAddress.hostString
            failedConnectErrorTypes += ioe.javaClass.name
            connectedAddress = inetSocketAddress.hostString
            proxyType = proxy.type().name.lowercase(Locale.US)
            this.protocol = protocol
        }

        override fun secureConnectStart(call: Call) {
            tlsStarted = true
            tlsStartedAtNanos = System.nanoTime()
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            tlsCompleted = true
            tlsElapsedMillis = elapsedSince(tlsStartedAtNanos)
        }

        override fun requestHeadersStart(call: Call) {
            requestHeadersStarted = true
            requestHeadersStartedAtNanos = System.nanoTime()
        }

        override fun requestHeadersEnd(call: Call, request: Request) {
            requestHeadersCompleted = true
            requestHeadersElapsedMillis = elapsedSince(requestHeadersStartedAtNanos)
        }

        override fun requestBodyStart(call: Call) {
            requestBodyStartedAtNanos = System.nanoTime()
        }

        /**
         * OkHttp reports the byte count as the body finishes, so a body that fails partway leaves
         * requestBodyBytes null and no request_body_bytes field is logged.
         */
        override fun requestBodyEnd(call: Call, byteCount: Long) {
            requestBodyBytes = byteCount
            requestBodyElapsedMillis = elapsedSince(requestBodyStartedAtNanos)
        }

        override fun responseHeadersStart(call: Call) {
            responseHeadersStartedAtNanos = System.nanoTime()
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            responseHeadersReceived = true
            responseHeadersElapsedMillis = elapsedSince(responseHeadersStartedAtNanos)
            // Recording the status code here is what lets callEnd decide on the HTTP warning,
            // because callEnd itself gets no response.
            responseCode = response.code
        }

        /**
         * Logs nothing when headers never arrived (code null) or the status counts as success.
         * Only non-success statuses produce a warning, and this path does not set failureEmitted.
         */
        override fun callEnd(call: Call) {
            if (call.isCanceled()) return
            val code = responseCode ?: return
            if (!isSuccessfulResponseCode(code)) {
                emit(
                    level = AppLogLevel.Warning,
                    name = "network_request_http_failed",
                    message = "网络请求收到非成功 HTTP 响应",
                    failureStage = "response_headers",
                    error = null,
                    httpFailed = true
                )
            }
        }

        override fun responseBodyStart(call: Call) {
            responseBodyStartedAtNanos = System.nanoTime()
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            responseBodyBytes = byteCount
            responseBodyElapsedMillis = elapsedSince(responseBodyStartedAtNanos)
        }

        /**
         * An ordinary failure is always logged, with the stage inferred from which phases were
         * started but not finished.
         */
        override fun callFailed(call: Call, ioe: IOException) {
            // Cancelled calls are only reported when the cancellation came from a timeout.
            if (call.isCanceled() && !isTimeout(ioe)) return
            emitFailure(failureStage = inferFailureStage(), error = ioe)
        }

        /**
         * Recognised only when the exception is an InterruptedIOException whose message equals
         * "timeout", ignoring case. Any other message, including null, is not treated as a
         * timeout.
         */
        private fun isTimeout(error: IOException): Boolean {
            return error is InterruptedIOException && error.message.equals("timeout", ignoreCase = true)
        }

        /**
         * Declared after its use in connectFailed. Kotlin property initialisation still sets it to
         * 0 before any callback can run.
         */
        private var connectFailureCount = 0

        private fun emitFailure(failureStage: String, error: Throwable) {
            if (failureEmitted) return
            failureEmitted = true
            emit(
                level = AppLogLevel.Error,
                name = "network_request_failed",
                message = "网络请求失败",
                failureStage = failureStage,
                error = error,
                httpFailed = false
            )
        }

        /**
         * Checks run in a fixed order, and the first match wins. TLS runs between connectStart and
         * connectEnd, so a handshake failure leaves both TLS and connect unfinished. Checking TLS
         * before TCP blames the handshake in that case. Example: DNS done, connect started, TLS
         * started but not ended gives "tls".
         */
        private fun inferFailureStage(): String {
            return when {
                dnsStarted && !dnsCompleted -> "dns"
                tlsStarted && !tlsCompleted -> "tls"
                connectStarted && !connectCompleted -> "tcp"
                requestHeadersStarted && !requestHeadersCompleted -> "request_headers"
                // Headers received but the call failed anyway means the failure happened while
                // reading the body.
                responseHeadersReceived -> "response_body"
                // Example: headers sent, no response headers, failure gives "response_headers".
                // With nothing started at all, the else branch gives "connection_setup".
                requestHeadersCompleted -> "response_headers"
                else -> "connection_setup"
            }
        }

        /**
         * Builds the full field list from the Listener's current state at the moment of the call.
         * Phases still running are measured up to now rather than skipped.
         */
        private fun emit(
            level: AppLogLevel,
            name: String,
            message: String,
            failureStage: String,
            error: Throwable?,
            httpFailed: Boolean
        ) {
            val fields = mutableListOf<AppLogField>().apply {
                add(AppLogField.string("service", service))
                add(AppLogField.string("operation", operation))
                diagnosticTag?.requestID?.let { add(AppLogField.string("request_id", it)) }
                // A blank provider request ID is left out, while request_id is added whenever it
                // is non-null.
                diagnosticTag?.providerRequestID?.takeIf(String::isNotBlank)?.let {
                    add(AppLogField.string("provider_request_id", it))
                }
                add(AppLogField.string("http_method", request.method))
                add(AppLogField.string("endpoint_host", request.url.host))
                add(AppLogField.string("endpoint_path", request.url.encodedPath))
                add(AppLogField.string("failed_stage", failureStage))
                add(AppLogField.bool("http_failed", httpFailed))
                // Total time from the Listener's construction to this emit, not just the time of
                // the failing phase.
                add(AppLogField.durationMillis("elapsed_ms", elapsedMillis()))
                add(AppLogField.string("dns_status", status(dnsStarted, dnsCompleted)))
                add(AppLogField.string("tcp_status", status(connectStarted, connectCompleted)))
                add(AppLogField.string("tls_status", status(tlsStarted, tlsCompleted)))
                // For a phase that started but never ended, stageElapsed measures from its start
                // to now. Example: DNS began 300 ms before the failure with no dnsEnd, so
                // dns_elapsed_ms is about 300.
                stageElapsed(dnsElapsedMillis, dnsStartedAtNanos)?.let { add(AppLogField.durationMillis("dns_elapsed_ms", it)) }
                stageElapsed(connectElapsedMillis, connectStartedAtNanos)?.let { add(AppLogField.durationMillis("tcp_elapsed_ms", it)) }
                stageElapsed(tlsElapsedMillis, tlsStartedAtNanos)?.let { add(AppLogField.durationMillis("tls_elapsed_ms", it)) }
                stageElapsed(requestHeadersElapsedMillis, requestHeadersStartedAtNanos)?.let {
                    add(AppLogField.durationMillis("request_headers_elapsed_ms", it))
                }
                stageElapsed(requestBodyElapsedMillis, requestBodyStartedAtNanos)?.let {
                    add(AppLogField.durationMillis("request_body_elapsed_ms", it))
                }
                requestBodyBytes?.let { add(AppLogField.long("request_body_bytes", it)) }
                stageElapsed(responseHeadersElapsedMillis, responseHeadersStartedAtNanos)?.let {
                    add(AppLogField.durationMillis("response_headers_elapsed_ms", it))
                }
                stageElapsed(responseBodyElapsedMillis, responseBodyStartedAtNanos)?.let {
                    add(AppLogField.durationMillis("response_body_elapsed_ms", it))
                }
                responseBodyBytes?.let { add(AppLogField.long("response_body_bytes", it)) }
                add(AppLogField.bool("request_headers_sent", requestHeadersCompleted))
                add(AppLogField.bool("response_headers_received", responseHeadersReceived))
                responseCode?.let { add(AppLogField.int("http_status", it)) }
                // Three possible values: one of two fixed labels for reused or not, or "unknown"
                // when no connection was ever acquired.
                add(
                    AppLogField.string(
                        "connection_reused",
                        connectionReused?.let { reused -> if (reused) "是" else "否" } ?: "unknown"
                    )
                )
                add(AppLogField.string("connection_acquired", if (connectionAcquired) "是" else "否"))
                add(
                    AppLogField.string(
                        "resolved_addresses",
                        resolvedAddresses.joinToString(",").ifBlank { "unknown" }
                    )
                )
                add(AppLogField.int("connect_failure_count", connectFailureCount))
                if (failedConnectAddresses.isNotEmpty()) {
                    // Duplicates collapse here. Example: failures on a, a, b log "a,b" while
                    // connect_failure_count is 3.
                    add(AppLogField.string("failed_connect_addresses", failedConnectAddresses.distinct().joinToString(",")))
                }
                if (failedConnectErrorTypes.isNotEmpty()) {
                    add(
                        AppLogField.string(
                            "failed_connect_error_types",
                            failedConnectErrorTypes.distinct().joinToString(",")
                        )
                    )
                }
                add(AppLogField.string("connected_address", connectedAddress ?: "unknown"))
                proxyType?.let { add(AppLogField.string("proxy_type", it)) }
                add(AppLogField.string("protocol", protocol?.toString() ?: "unknown"))
                // Any exception from the context provider or networkFields is caught, and a single
                // network_transport "unknown" field takes the place of its fields, so the event is
                // still logged.
                addAll(
                    runCatching { networkFields(contextProvider()) }
                        .getOrElse { listOf(AppLogField.string("network_transport", "unknown")) }
                )
                // The error summary fields are added only on the callFailed path, since callEnd
                // passes a null error.
                error?.let { addAll(AppLogField.errorSummary(it)) }
            }

            // Wrapping the sink keeps an exception thrown by the logger from escaping into
            // OkHttp's callback chain.
            runCatching {
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.Network,
                        level = level,
                        name = name,
                        message = message,
                        fields = fields
                    )
                )
            }
        }

        /**
         * Example: started without completing gives "failed_or_incomplete", and never started
         * gives "not_attempted", whatever the completed flag says.
         */
        private fun status(started: Boolean, completed: Boolean): String {
            return when {
                !started -> "not_attempted"
                completed -> "success"
                else -> "failed_or_incomplete"
            }
        }

        /**
         * Uses the monotonic nanoTime clock, so wall-clock changes do not skew the result. The
         * conversion truncates, for example 1,999,999 ns becomes 1 ms.
         */
        private fun elapsedMillis(): Long {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos)
        }

        /**
         * Returns null when the phase never started, which makes the emit step leave out that
         * phase's duration field.
         */
        private fun elapsedSince(startedAtNanos: Long?): Long? {
            return startedAtNanos?.let { TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - it) }
        }

        /**
         * A recorded completion duration wins. Otherwise the phase is measured as still running,
         * and the result is null only if it never began.
         */
        private fun stageElapsed(completedMillis: Long?, startedAtNanos: Long?): Long? {
            return completedMillis ?: elapsedSince(startedAtNanos)
        }

        /**
         * 101 (switching protocols) counts as success alongside 2xx. Example: 204 logs nothing,
         * while 304 or 404 logs a warning.
         */
        private fun isSuccessfulResponseCode(code: Int): Boolean {
            return code in 200..299 || code == 101
        }
    }
}
