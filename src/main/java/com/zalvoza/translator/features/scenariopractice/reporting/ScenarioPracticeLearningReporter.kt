/*
 * Sends a scenario-completed learning event to a batch HTTP endpoint without waiting for it.
 * reportCompleted first checks its inputs and the device state synchronously through buildEvent.
 * It then launches a coroutine in the supplied scope that resolves the installation id and hands a
 * one-event BatchRequest to send. send checks the base URL and API key, serializes the batch with
 * the shared Json, posts it on Dispatchers.IO, and turns the response into log events. Failures
 * end in a log entry through logEvent rather than a thrown exception, except coroutine
 * cancellation and an exception from deviceSerialNumberProvider.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticTag
import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.IOException
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds the client used when none is injected. callTimeout caps the whole call at 20 seconds
 * across connect, write and read. The event listener factory attaches diagnostics under the
 * "learning_report" label.
 */
internal fun defaultLearningReportClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory("learning_report"),
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
}

/**
 * Appended to the trimmed base URL in send, and also reused as the diagnostic tag's operation
 * name.
 */
internal const val EventsBatchPath = "/v1/learning/events/batch"
internal const val EventTypeScenarioCompleted = "scenario_completed"
internal const val EnvelopeTypeError = "error"
internal const val ResultAccepted = "accepted"
/**
 * Set as an explicit Content-Type header in send, while the request body separately carries
 * JsonMediaType.
 */
internal const val JsonContentType = "application/json; charset=utf-8"
internal val JsonMediaType = "application/json".toMediaType()
/**
 * ignoreUnknownKeys lets receipts carry fields the response classes do not declare without failing
 * decoding. encodeDefaults writes properties left at their default values into the request JSON
 * anyway.
 */
internal val DefaultJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * deviceSerialNumberProvider and zoneIdProvider are called on the caller's thread inside
 * buildEvent. installationIdProvider and apiKeyProvider are called later, inside the launched
 * coroutine. The defaults for client, json, logEvent and zoneIdProvider can be replaced, for
 * example to capture log events.
 */
class ScenarioPracticeLearningReporter(
    private val baseUrl: String?,
    private val apiKeyProvider: () -> String?,
    private val installationIdProvider: suspend () -> String,
    private val deviceSerialNumberProvider: () -> String?,
    private val appVersion: String,
    private val scope: CoroutineScope,
    private val client: OkHttpClient = defaultLearningReportClient(),
    private val json: Json = DefaultJson,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
    private val zoneIdProvider: () -> ZoneId = { ZoneId.systemDefault() },
) : ScenarioPracticeLearningReporting {
    // Returns immediately. When buildEvent yields null, nothing is launched, so a blank unit id,
    // missing serial number, base URL or time zone costs one skip log and no coroutine.
    override fun reportCompleted(
        unitId: String,
        unitWordCount: Int,
        unitSentenceCount: Int,
    ) {
        val event =
            buildEvent(
                unitId = unitId,
                unitWordCount = unitWordCount,
                unitSentenceCount = unitSentenceCount,
            ) ?: return

        // The launched work runs on the scope's own dispatcher until send switches to IO.
        // Cancelling the scope stops reports that have not finished.
        scope.launch {
            val installationId =
                try {
                    // Trimmed so an id made only of whitespace counts as empty below. Any
                    // Exception from the provider is logged and ends this report.
                    installationIdProvider().trim()
                } catch (error: Exception) {
                    logSkip("读取 installationId 失败，跳过学习事件上报", error = error)
                    return@launch
                }
            if (installationId.isEmpty()) {
                logSkip("installationId 为空，跳过学习事件上报")
                return@launch
            }

            send(
                BatchRequest(
                    installationId = installationId,
                    appVersion = appVersion,
                    events = listOf(event),
                ),
            )
        }
    }

    // Checks in a fixed order and stops at the first problem with one skip log: unit id, then
    // device serial number, then base URL, then time zone. A fresh random eventId is generated on
    // every call, so reporting the same unit twice yields two distinct events.
    internal fun buildEvent(
        unitId: String,
        unitWordCount: Int,
        unitSentenceCount: Int,
    ): LearningEvent? {
        val normalizedUnitId = unitId.trim()
        if (normalizedUnitId.isEmpty()) {
            logSkip("unitId 为空，跳过学习事件上报")
            return null
        }

        // Whitespace is trimmed and an all-whitespace value is treated like null. An exception
        // thrown by this provider is not caught here and propagates out of reportCompleted.
        val deviceSerialNumber = deviceSerialNumberProvider()?.trim()?.takeIf(String::isNotEmpty)
        if (deviceSerialNumber == null) {
            logSkip("未连接设备或未取得 SN，跳过学习事件上报")
            return null
        }

        // Checked here as well as in send, so a missing URL stops the report before any coroutine
        // is launched.
        if (baseUrl.isNullOrBlank()) {
            logSkip("学习接口 BaseURL 未配置，跳过学习事件上报")
            return null
        }

        // runCatching turns an exception from zoneIdProvider into a skip instead of a crash. The
        // zone's id string is what gets sent as timezone.
        val timeZone = runCatching { zoneIdProvider().id }.getOrNull()
        if (timeZone.isNullOrBlank()) {
            logSkip("无法取得设备时区，跳过学习事件上报")
            return null
        }

        // Counts are clamped with coerceAtLeast(0), so -3 words becomes 0 while 12 stays 12.
        return LearningEvent(
            eventId = UUID.randomUUID().toString(),
            1,
            deviceSn = deviceSerialNumber,
            eventType = EventTypeScenarioCompleted,
            timezone = timeZone,
            payload =
                ScenarioCompletedPayload(
                    unitId = normalizedUnitId,
                    unitWordCount = unitWordCount.coerceAtLeast(0),
                    unitSentenceCount = unitSentenceCount.coerceAtLeast(0),
                ),
        )
    }

    // Can be called directly with a prebuilt batch, so it repeats the base URL check rather than
    // relying on buildEvent. Steps before the network call run on the caller's dispatcher and end
    // with a skip warning. Only the HTTP exchange runs on Dispatchers.IO.
    internal suspend fun send(request: BatchRequest) {
        // Trailing slashes are stripped before the path is added, so a base ending in "/api//"
        // gives "/api/v1/learning/events/batch" with no double slash. A null base becomes an empty
        // string and is skipped.
        val endpoint = baseUrl?.trimEnd('/')?.let { "$it$EventsBatchPath" }.orEmpty()
        if (endpoint.isBlank()) {
            logSkip("学习接口 BaseURL 未配置，跳过学习事件上报")
            return
        }

        // The key is read on every send, not at construction, so a key configured later is picked
        // up. Blank or whitespace keys count as missing.
        val apiKey =
            try {
                apiKeyProvider()?.trim()?.takeIf(String::isNotEmpty)
            } catch (error: Exception) {
                logSkip("读取学习接口 Key 失败，跳过学习事件上报", error = error)
                return
            }
        if (apiKey == null) {
            logSkip("学习接口 Key 未配置，跳过学习事件上报")
            return
        }

        // Encoding and request building share one try. An encoding failure, or a URL that
        // Request.Builder rejects, becomes a skip log instead of an exception.
        val httpRequest =
            try {
                val body = json.encodeToString(BatchRequest.serializer(), request)
                Request.Builder()
                    .url(endpoint)
                    .header("Accept", "application/json")
                    .header("Content-Type", JsonContentType)
                    .header("Authorization", "Bearer $apiKey")
                    .tag(
                        NetworkRequestDiagnosticTag::class.java,
                        NetworkRequestDiagnosticTag(operation = EventsBatchPath),
                    )
                    .post(body.toRequestBody(JsonMediaType))
                    .build()
            } catch (error: Exception) {
                logSkip("构造学习事件请求失败，跳过学习事件上报", error = error)
                return
            }

        // The blocking execute call is confined to IO threads, and the handlers below run there
        // too.
        withContext(Dispatchers.IO) {
            try {
                client.newCall(httpRequest).execute().use { response ->
                    val requestId = response.header("X-Request-Id")
                    // The body is read fully into memory once. Reading it can itself throw
                    // IOException, which the handler below logs as a network failure.
                    val bodyText = response.body?.string()
                    // A decoding failure, including an absent or empty body, becomes null instead
                    // of an exception. This lets the branches below tell a bad receipt apart from
                    // a transport error.
                    val decoded = runCatching {
                        json.decodeFromString(LearningBatchResponse.serializer(), bodyText.orEmpty())
                    }.getOrNull()

                    // Branch order matters: a non-2xx status wins even when the body decodes. Its
                    // decoded traceId and error are still attached, so HTTP 401 with a valid error
                    // envelope logs "HTTP 401" plus the envelope's code. Only a successful status
                    // reaches the receipt checks.
                    when {
                        !response.isSuccessful -> {
                            logEvent(
                                AppLogEvent(
                                    domain = AppLogDomain.LearningReport,
                                    level = AppLogLevel.Error,
                                    name = "学习事件上报失败",
                                    message = "HTTP ${response.code}",
                                    fields =
                                        errorFields(
                                            requestId = requestId,
                                            traceId = decoded?.traceId,
                                            error = decoded?.error,
                                        ),
                                ),
                            )
                        }

                        decoded == null -> {
                            logEvent(
                                AppLogEvent(
                                    domain = AppLogDomain.LearningReport,
                                    level = AppLogLevel.Error,
                                    name = "学习事件上报失败",
                                    message = "响应不是有效的学习事件回执",
                                    fields = listOfNotNull(requestId?.let { AppLogField.string("request_id", it) }),
                                ),
                            )
                        }

                        // A 2xx response can still carry an error envelope, so type is checked
                        // before results.
                        decoded.type == EnvelopeTypeError -> {
                            logEvent(
                                AppLogEvent(
                                    domain = AppLogDomain.LearningReport,
                                    level = AppLogLevel.Error,
                                    name = "学习事件上报失败",
                                    message = "服务端返回 error envelope",
                                    fields =
                                        errorFields(
                                            requestId = requestId,
                                            traceId = decoded.traceId,
                                            error = decoded.error,
                                        ),
                                ),
                            )
                        }

                        else -> {
                            // A missing data object and an empty results list are treated alike.
                            val results = decoded.data?.results.orEmpty()
                            if (results.isEmpty()) {
                                logEvent(
                                    AppLogEvent(
                                        domain = AppLogDomain.LearningReport,
                                        level = AppLogLevel.Error,
                                        name = "学习事件上报失败",
                                        message = "回执缺少 results",
                                        fields =
                                            listOfNotNull(
                                                requestId?.let { AppLogField.string("request_id", it) },
                                                decoded.traceId?.let { AppLogField.string("trace_id", it) },
                                            ),
                                    ),
                                )
                            } else {
                                // Logs one event per result. A status equal to "accepted" logs at
                                // Info and any other status at Warning. code and retryable are
                                // included only when the server sent them.
                                results.forEach { result ->
                                    val fields =
                                        listOfNotNull(
                                            AppLogField.string("event_id", result.eventId),
                                            requestId?.let { AppLogField.string("request_id", it) },
                                            decoded.traceId?.let { AppLogField.string("trace_id", it) },
                                            result.code?.let { AppLogField.string("code", it) },
                                            result.retryable?.let { AppLogField.bool("retryable", it) },
                                        )
                                    logEvent(
                                        AppLogEvent(
                                            domain = AppLogDomain.LearningReport,
                                            level = if (result.status == ResultAccepted) AppLogLevel.Info else AppLogLevel.Warning,
                                            name = "学习事件上报结果",
                                            message = "status=${result.status}",
                                            fields = fields,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Let coroutine cancellation propagate.
                throw error
            } catch (error: IOException) {
                // IOException covers connect, timeout and body-read failures. It is caught before
                // the general Exception handler so it gets its own message.
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "学习事件上报失败",
                        message = "网络请求失败",
                        fields = AppLogField.errorSummary(error),
                    ),
                )
            } catch (error: Exception) {
                // Catches anything else thrown during the exchange, including from logEvent
                // itself, so it is logged rather than thrown into the scope.
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "学习事件上报失败",
                        message = "上报时发生未预期异常",
                        fields = AppLogField.errorSummary(error),
                    ),
                )
            }
        }
    }

    // Adds only the values that are present, in a fixed order: request id, trace id, then the
    // error's code, detail code and message. If all are null, the result is an empty list.
    private fun errorFields(
        requestId: String?,
        traceId: String?,
        error: LearningError?,
    ): List<AppLogField> =
        buildList {
            requestId?.let { add(AppLogField.string("request_id", it)) }
            traceId?.let { add(AppLogField.string("trace_id", it)) }
            error?.code?.let { add(AppLogField.string("code", it)) }
            error?.detailCode?.let { add(AppLogField.string("detail_code", it)) }
            error?.message?.let { add(AppLogField.string("server_message", it)) }
        }

    // Every skip path logs at Warning under the same event name and differs only in message. A
    // given error adds its summary fields.
    private fun logSkip(message: String, error: Throwable? = null) {
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.LearningReport,
                level = AppLogLevel.Warning,
                name = "学习事件跳过",
                message = message,
                fields = error?.let(AppLogField::errorSummary).orEmpty(),
            ),
        )
    }
}
