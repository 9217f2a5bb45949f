/*
 * Checks a listening segment on the caller's thread, then, in the supplied coroutine scope, reads
 * the installation id, wraps the segment as a one-event batch and posts it as JSON to the batch
 * endpoint under baseUrl with a bearer key. Every skipped or failed report ends in a log entry
 * through logEvent, and nothing is retried or handed back to the caller. The blocking OkHttp call
 * runs on Dispatchers.IO, and the reply is decoded as a batch envelope whose per-event results are
 * each logged. The base URL and key are read at send time, not at construction.
 */
package com.zalvoza.translator.features.listen.reporting

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import com.zalvoza.translator.services.network.NetworkRequestDiagnosticTag
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal const val ListenEventTypeSegment = "listening_segment"

/**
 * Media type of the request body; the body string is written as UTF-8.
 */
internal val JsonMediaType = "application/json".toMediaType()

/**
 * ignoreUnknownKeys lets replies with extra server fields still decode, and encodeDefaults writes
 * default-valued fields so each request carries every key.
 */
internal val ListenDefaultJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Each call is bounded: 10 s to connect, 15 s per read and 20 s for the whole call. The string
 * learning_report is passed to the diagnostics listener factory.
 */
internal fun defaultListenLearningClient(): OkHttpClient =
    OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory(
                "learning_report",
            ),
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

/**
 * A result whose status equals this logs at Info; any other status, including an empty default,
 * logs at Warning.
 */
private const val ResultAccepted = "accepted"

/**
 * Envelope type checked only after an HTTP 2xx; a match is logged as a failure with the server
 * error fields.
 */
private const val EnvelopeTypeError = "error"

/**
 * Appended to the trimmed baseUrl to form the endpoint, and also used as the operation in the
 * diagnostic tag.
 */
private const val EventsBatchPath = "/v1/learning/events/batch"

private const val JsonContentType = "application/json; charset=utf-8"

/**
 * 熏听片段上报器。
 *
 * - 仅当 baseUrl 与 apiKey 都已配置时才发起真实调用；任何一个缺失都只写诊断日志
 *   并跳过本次上报；
 * - 真正的 OkHttp 调用与响应回执在 IO 调度器上执行。
 *
 * 本类只对「单事件 ListenEvent」提供投递能力。
 */
class ListenLearningReporter(
    private val baseUrl: String?,
    private val apiKeyProvider: () -> String?,
    private val installationIdProvider: suspend () -> String,
    private val appVersion: String,
    private val scope: CoroutineScope,
    private val client: OkHttpClient = defaultListenLearningClient(),
    private val json: Json = ListenDefaultJson,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
) : ListenLearningReporting {

    /**
     * The checks run synchronously and return at the first failure, so an invalid segment never
     * starts a coroutine. A segment that passes is sent in its own launched coroutine and this
     * method returns at once.
     */
    override fun reportSegment(segment: ListenLearningSegment) {
        // 发送前校验片段；不合格的片段不会进入传输层。
        if (segment.mediaDurationMs <= 0L) {
            // The check is <= 0, so a duration of 0 or any negative value is skipped.
            logSkip("mediaDurationMs 无效，跳过熏听片段上报")
            return
        }
        // isBlank treats whitespace-only ids the same as empty ones.
        if (segment.albumId.isBlank() || segment.trackId.isBlank()) {
            logSkip("albumId/trackId 为空，跳过熏听片段上报")
            return
        }
        if (segment.deviceSn.isBlank()) {
            logSkip("deviceSn 为空，跳过熏听片段上报")
            return
        }
        // The launched job runs in the caller's scope, so its dispatcher and lifetime follow that
        // scope.
        scope.launch {
            val installationId = try {
                // The id is trimmed, so a provider that returns spaces ends up empty and is
                // skipped below. A provider exception is logged and ends only this job.
                installationIdProvider().trim()
            } catch (error: Exception) {
                logSkip("读取 installationId 失败，跳过熏听片段上报", error)
                return@launch
            }
            if (installationId.isEmpty()) {
                logSkip("installationId 为空，跳过熏听片段上报")
                return@launch
            }
            // Each reportSegment call sends a batch holding exactly one event.
            val request = ListenBatchRequest(
                installationId = installationId,
                appVersion = appVersion,
                events = listOf(segment.toEvent()),
            )
            send(request)
        }
    }

    /** 把片段转成线上 wire 格式。*/
    private fun ListenLearningSegment.toEvent(): ListenEvent = ListenEvent(
        eventId = eventId,
        schemaVersion = schemaVersion,
        deviceSn = deviceSn,
        eventType = eventType,
        timezone = timezone,
        payload = ListenSegmentPayload(
            playbackId = playbackId,
            segmentIndex = segmentIndex,
            albumId = albumId,
            trackId = trackId,
            startedAt = startedAt,
            endedAt = endedAt,
            playedDurationMs = playedDurationMs,
            mediaDurationMs = mediaDurationMs,
            coveredRanges = coveredRanges.map { ListenRangePayload(startMs = it.startMs, endMs = it.endMs) },
            playbackClosed = playbackClosed,
            closeReason = closeReason,
        ),
    )

    private suspend fun send(request: ListenBatchRequest) {
        // The endpoint is resolved on each send, so a null baseUrl skips the report only after
        // validation and the installation id lookup have already succeeded.
        val endpoint = resolveEndpoint()
        if (endpoint == null) {
            logSkip("学习接口 BaseURL 未配置，跳过熏听片段上报")
            return
        }
        // Key 会先去掉首尾空白，只含空白的 Key 视为未配置
        val apiKey = try {
            // A null key and a whitespace-only key both become the empty string here.
            apiKeyProvider()?.trim().orEmpty()
        } catch (error: Exception) {
            logSkip("读取学习接口 Key 失败，跳过熏听片段上报", error)
            return
        }
        if (apiKey.isEmpty()) {
            logSkip("学习接口 Key 未配置，跳过熏听片段上报")
            return
        }
        val httpRequest = try {
            // Encoding and request building share one guard. A malformed endpoint makes
            // Request.Builder.url throw IllegalArgumentException, which is logged as a skip
            // instead of escaping the coroutine.
            val body = json.encodeToString(ListenBatchRequest.serializer(), request)
            Request.Builder()
                .url(endpoint)
                .header("Accept", "application/json")
                .header("Content-Type", JsonContentType)
                .header("Authorization", "Bearer $apiKey")
                .tag(NetworkRequestDiagnosticTag::class.java, NetworkRequestDiagnosticTag(operation = EventsBatchPath))
                .post(body.toRequestBody(JsonMediaType))
                .build()
        } catch (error: Exception) {
            logSkip("构造熏听片段请求失败，跳过熏听片段上报", error)
            return
        }
        // The blocking execute runs on IO while the launched coroutine suspends until the response
        // is handled.
        withContext(Dispatchers.IO) {
            try {
                // use closes the response on every path, including each return@withContext below.
                client.newCall(httpRequest).execute().use { response ->
                    val requestId = response.header("X-Request-Id")
                    // The body is decoded even for HTTP errors so that errorFields can add the
                    // server's error details. An empty or invalid body gives null instead of
                    // throwing.
                    val envelope = runCatching {
                        json.decodeFromString(ListenBatchResponse.serializer(), response.body?.string().orEmpty())
                    }.getOrNull()
                    // The status is checked before the envelope, so a non-2xx reply is logged with
                    // its HTTP code even when the body parsed.
                    if (!response.isSuccessful) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "熏听片段上报失败",
                                message = "HTTP ${response.code}",
                                fields = errorFields(requestId, envelope),
                            ),
                        )
                        return@withContext
                    }
                    // A 2xx reply whose body would not decode is logged with the request id only.
                    if (envelope == null) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "熏听片段上报失败",
                                message = "响应不是有效的学习事件回执",
                                fields = listOfNotNull(requestId?.let { AppLogField.string("request_id", it) }),
                            ),
                        )
                        return@withContext
                    }
                    if (envelope.type == EnvelopeTypeError) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "熏听片段上报失败",
                                message = "服务端返回 error envelope",
                                fields = errorFields(requestId, envelope),
                            ),
                        )
                        return@withContext
                    }
                    // A missing data object and missing results both collapse to an empty list,
                    // which counts as a failed receipt.
                    val results = envelope.data?.results.orEmpty()
                    if (results.isEmpty()) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "熏听片段上报失败",
                                message = "回执缺少 results",
                                fields = listOfNotNull(
                                    requestId?.let { AppLogField.string("request_id", it) },
                                    envelope.traceId?.let { AppLogField.string("trace_id", it) },
                                ),
                            ),
                        )
                        return@withContext
                    }
                    // One log entry per result. For example, status "accepted" logs at Info and
                    // any other status at Warning, with code and retryable added only when the
                    // server sent them.
                    results.forEach { result ->
                        val level = if (result.status == ResultAccepted) AppLogLevel.Info else AppLogLevel.Warning
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = level,
                                name = "熏听片段上报结果",
                                message = "status=${result.status}",
                                fields = listOfNotNull(
                                    AppLogField.string("event_id", result.eventId),
                                    requestId?.let { AppLogField.string("request_id", it) },
                                    envelope.traceId?.let { AppLogField.string("trace_id", it) },
                                    result.code?.let { AppLogField.string("code", it) },
                                    result.retryable?.let { AppLogField.bool("retryable", it) },
                                ),
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being logged as a
                // failed report.
                throw error
            } catch (error: IOException) {
                // Covers connection failures and timeouts from the client limits, which OkHttp
                // reports as IOException subtypes.
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "熏听片段上报失败",
                        message = "网络请求失败",
                        fields = AppLogField.errorSummary(error),
                    ),
                )
            } catch (error: Exception) {
                // Any other Exception from the call or the logging is logged here, so it does not
                // escape into the scope.
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "熏听片段上报失败",
                        message = "上报时发生未预期异常",
                        fields = AppLogField.errorSummary(error),
                    ),
                )
            }
        }
    }

    /**
     * Trailing slashes are stripped first, so "host/" and "host//" both give
     * "host/v1/learning/events/batch". An empty baseUrl gives the bare path, and Request.Builder
     * rejects that in send.
     */
    private fun resolveEndpoint(): String? {
        val trimmed = baseUrl?.trimEnd('/') ?: return null
        return "$trimmed$EventsBatchPath"
    }

    /**
     * Only the values that are present become fields, and nulls are dropped, so a null envelope
     * yields at most request_id.
     */
    private fun errorFields(
        requestId: String?,
        envelope: ListenBatchResponse?,
    ): List<AppLogField> {
        return listOfNotNull(
            requestId?.let { AppLogField.string("request_id", it) },
            envelope?.traceId?.let { AppLogField.string("trace_id", it) },
            envelope?.error?.code?.let { AppLogField.string("code", it) },
            envelope?.error?.detailCode?.let { AppLogField.string("detail_code", it) },
            envelope?.error?.message?.let { AppLogField.string("server_message", it) },
        )
    }

    /**
     * Every skip logs at Warning under one event name, and carries an error summary only when an
     * error is passed.
     */
    private fun logSkip(
        message: String,
        error: Throwable? = null,
    ) {
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.LearningReport,
                level = AppLogLevel.Warning,
                name = "熏听片段跳过",
                message = message,
                fields = error?.let { AppLogField.errorSummary(it) } ?: emptyList(),
            ),
        )
    }
}
