/*
 * Sends GET and JSON POST calls to a listening backend over OkHttp and returns the `data` member
 * of the decoded JSON envelope. Each public call first builds a request from the trimmed base URL,
 * the path, query pairs, an Accept header, a diagnostic tag and a bearer header resolved at build
 * time, then `execute` runs it blocking on the IO dispatcher. Failures surface as
 * `ListenRequestError` subtypes: Transport for bad URLs and I/O errors, MissingCredential for key
 * resolution, Http for error envelopes, and Malformed for anything else. Only Http and Malformed
 * errors raised while handling a response pass through `logAndReturn` before being thrown.
 */
package com.zalvoza.translator.features.listen.persistence

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticTag
import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.services.secrets.AISecretsRuntimeError
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 熏听域 HTTP transport：runtime 凭据 header、抽象层日志事件与信封解码。
 */
class ListeningApiClient(
    baseUrl: String,
    private val apiKeyPlaceholder: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .eventListenerFactory(NetworkRequestDiagnosticsEventListenerFactory("listening"))
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .callTimeout(60L, TimeUnit.SECONDS)
        .build(),
    private val json: Json = DefaultJson,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
) {
    private val baseUrl = baseUrl.trimEnd('/')

    /** path 拼接在 baseUrl 之后；query 为原始键值（OkHttp 自动编码）。 */
    suspend fun get(path: String, query: List<Pair<String, String>>): JsonElement =
        execute(buildRequest(path, query) { it.get() })

    /** POST JSON 体；可选 `timeoutMillis` 覆盖默认超时。 */
    suspend fun postJson(path: String, body: String, timeoutMillis: Long? = null): JsonElement =
        execute(
            buildRequest(path) { it.post(body.toRequestBody(JsonMediaType)) },
            timeoutMillis,
        )

    /**
     * `method` sets the verb and body on the prepared builder. This runs before `execute` switches
     * to the IO dispatcher, so URL and credential errors are thrown on the caller's context
     * without any network call.
     */
    private fun buildRequest(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        method: (Request.Builder) -> Request.Builder,
    ): Request {
        // An unparseable URL is reported as a Transport error, not Malformed, and it is not
        // logged.
        val url = "$baseUrl$path".toHttpUrlOrNull()
            ?: throw ListenRequestError.Transport(IllegalArgumentException("invalid listening url: $baseUrl$path"))
        val urlBuilder = url.newBuilder()
        // Pairs are appended in list order, so a repeated name yields repeated query parameters.
        query.forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
        val builder = Request.Builder()
            .url(urlBuilder.build())
            .header("Accept", "application/json")
            .tag(
                NetworkRequestDiagnosticTag::class.java,
                NetworkRequestDiagnosticTag(path),
            )
        // runtime 凭据 Bearer header；日志/错误不含密钥。
        builder.header("Authorization", "Bearer ${resolveApiKey()}")
        return method(builder).build()
    }

    /**
     * The key is resolved anew for every request, so a resolution failure appears as
     * MissingCredential on the call that needed it.
     */
    private fun resolveApiKey(): String {
        return try {
            AISecretsRuntimeAPIKey.resolve(apiKeyPlaceholder)
        } catch (cause: AISecretsRuntimeError) {
            throw ListenRequestError.MissingCredential(cause)
        }
    }

    /**
     * One override value is applied to connect, read and whole-call timeouts alike, e.g. 5000
     * gives 5 s for each; `newBuilder` keeps the other client settings, including the diagnostics
     * listener.
     */
    private fun clientFor(timeoutMillis: Long?): OkHttpClient {
        if (timeoutMillis == null) return client
        return client.newBuilder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
    }

    private suspend fun execute(request: Request, timeoutMillis: Long? = null): JsonElement =
        withContext(Dispatchers.IO) {
            val response = try {
                // Any IOException from the blocking call, including timeouts, becomes a Transport
                // error.
                clientFor(timeoutMillis).newCall(request).execute()
            } catch (cause: IOException) {
                throw ListenRequestError.Transport(cause)
            }
            response.use { response ->
                val headerRequestId = response.header("X-Request-Id")
                // Only the integer-seconds form of Retry-After is kept; any other value becomes
                // null.
                val retryAfterSeconds = response.header("Retry-After")?.trim()?.toIntOrNull()
                // The body is read fully before the status check so an error envelope can still be
                // decoded for non-2xx replies.
                val body = response.body?.string().orEmpty()
                val envelope = parseEnvelope(body)

                // Non-2xx statuses are handled first; a 2xx reply is only an error if its envelope
                // says so.
                if (response.code !in 200..299) {
                    throw errorFor(response.code, headerRequestId, retryAfterSeconds, envelope)
                }
                // A 2xx reply with a blank or undecodable body is Malformed and is logged with the
                // encoded path as endpoint.
                if (envelope == null) {
                    throw logAndReturn(
                        ListenRequestError.Malformed(IllegalStateException("response is not a listening envelope")),
                        headerRequestId,
                        endpoint = request.url.encodedPath,
                    )
                }
                // A 2xx envelope typed as an error becomes an Http error that carries the 2xx
                // status.
                if (envelope.type == EnvelopeTypeError) {
                    throw errorFor(response.code, headerRequestId, retryAfterSeconds, envelope)
                }
                // An absent `data` yields JsonNull rather than null, so callers always get a
                // JsonElement.
                envelope.data ?: JsonNull
            }
        }

    private fun errorFor(
        httpStatus: Int,
        headerRequestId: String?,
        retryAfterSeconds: Int?,
        envelope: ListeningEnvelope?,
    ): ListenRequestError {
        // Only an envelope whose type is the error marker produces Http; a null envelope or any
        // other type produces Malformed naming the status.
        val error = if (envelope?.type == EnvelopeTypeError) {
            ListenRequestError.Http(
                httpStatus = httpStatus,
                code = envelope.error?.code,
                detailCode = envelope.error?.detailCode,
                serverMessage = envelope.error?.message,
                requestId = headerRequestId,
                traceId = envelope.traceId,
                retryAfterSeconds = retryAfterSeconds,
            )
        } else {
            ListenRequestError.Malformed(IllegalStateException("HTTP $httpStatus without listening error envelope"))
        }
        return logAndReturn(error, headerRequestId)
    }

    private fun parseEnvelope(body: String): ListeningEnvelope? {
        // Returning null for blank or undecodable bodies lets callers choose between Malformed and
        // Http instead of failing in the parser.
        if (body.isBlank()) return null
        return try {
            json.decodeFromString(ListeningEnvelope.serializer(), body)
        } catch (_: Throwable) {
            null
        }
    }

    private fun logAndReturn(error: ListenRequestError, headerRequestId: String?, endpoint: String? = null): ListenRequestError {
        val fields = buildList {
            endpoint?.let { add(AppLogField.string("endpoint", it)) }
            if (error is ListenRequestError.Http) {
                add(AppLogField.int("http_status", error.httpStatus))
                add(AppLogField.string("error_code", error.code))
                add(AppLogField.string("detail_code", error.detailCode))
                add(AppLogField.string("x_request_id", error.requestId ?: headerRequestId))
                add(AppLogField.string("trace_id", error.traceId))
            } else {
                add(AppLogField.string("x_request_id", headerRequestId))
            }
            addAll(AppLogField.errorSummary(error))
        }
        // A failing logger is swallowed so it cannot replace the error that the caller is about to
        // throw.
        runCatching {
            logEvent(
                AppLogEvent(
                    domain = AppLogDomain.Network,
                    level = AppLogLevel.Error,
                    name = "熏听接口请求失败",
                    message = "熏听接口请求失败",
                    fields = fields,
                ),
            )
        }
        return error
    }

    companion object {
        private const val EnvelopeTypeError = "error"

        private val JsonMediaType = "application/json; charset=utf-8".toMediaType()

        /**
         * Decoding tolerates unknown keys and lenient syntax; with `coerceInputValues`, nulls for
         * non-null fields and unknown enum values fall back to property defaults.
         */
        val DefaultJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
            explicitNulls = false
            coerceInputValues = true
        }
    }
}
