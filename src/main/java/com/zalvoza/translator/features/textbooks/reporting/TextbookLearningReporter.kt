/*
 * Turns a textbook word view into a one-event learning record, posts it to a batch endpoint, and
 * logs every outcome instead of throwing. reportWordViewed validates on the caller's thread
 * through buildEvent, then launches on the injected scope to read the installation id and call
 * send. send resolves the URL and API key, builds a JSON POST, runs it on the IO dispatcher, and
 * maps the HTTP status, the response envelope and each per-event result to log events. Failures
 * end the current report with a log entry; only cancellation propagates.
 */
package com.zalvoza.translator.features.textbooks.reporting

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
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Value put into eventType of every event that buildEvent creates.
 */
const val TextbookEventTypeWordViewed = "textbook_word_viewed"
/**
 * Appended to the base URL once its trailing slashes are stripped, and also used on its own as the
 * diagnostic tag.
 */
private const val TextbookEventsBatchPath = "/v1/learning/events/batch"
/**
 * A result whose status equals this is logged at Info; any other status is logged at Warning.
 */
private const val TextbookResultAccepted = "accepted"
/**
 * An envelope of this type counts as a failure even when the HTTP status is a success.
 */
private const val TextbookEnvelopeTypeError = "error"
/**
 * Set as the explicit Content-Type header in send; the body itself is typed with
 * TextbookJsonMediaType.
 */
private const val TextbookJsonContentType = "application/json; charset=utf-8"
internal val TextbookJsonMediaType = "application/json".toMediaType()

/**
 * Unknown response keys are ignored, so extra server fields don't make decoding fail;
 * encodeDefaults writes default-valued fields into the request body as well.
 */
val TextbookDefaultJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Client used when none is injected. Its diagnostics listener is labelled "learning_report". The
 * 20 s call timeout bounds the whole call, so the 10 s connect and 15 s read limits cannot both
 * run to their full length.
 */
internal fun defaultTextbookLearningClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory(
                "learning_report",
            ),
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
}

/**
 * The providers are called on each report, so a changed key, serial or zone applies to the next
 * report. A null or blank baseUrl disables reporting. Every outcome, including skips, goes through
 * logEvent.
 */
class TextbookLearningReporter(
    private val baseUrl: String?,
    private val apiKeyProvider: () -> String?,
    private val installationIdProvider: suspend () -> String,
    private val deviceSerialNumberProvider: () -> String?,
    private val appVersion: String,
    private val scope: CoroutineScope,
    private val client: OkHttpClient = defaultTextbookLearningClient(),
    private val json: Json = TextbookDefaultJson,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
    private val zoneIdProvider: () -> ZoneId = ZoneId::systemDefault,
) : TextbookLearningReporting {

    /**
     * Returns at once. If buildEvent rejects the view, nothing is launched. Otherwise the network
     * work runs in scope, so cancelling that scope drops any report still pending.
     */
    override fun reportWordViewed(view: TextbookWordView) {
        val event = buildEvent(view) ?: return
        scope.launch {
            // The provider is a suspend function, so it is read inside the coroutine. If it
            // throws, the failure is logged as a skip and this report ends.
            val installationId = try {
                installationIdProvider().trim()
            } catch (error: Exception) {
                logSkip("读取 installationId 失败，跳过教材单词上报", error)
                return@launch
            }
            // An id of only whitespace is empty after trimming and is skipped.
            if (installationId.isEmpty()) {
                logSkip("installationId 为空，跳过教材单词上报")
                return@launch
            }

            // Each call sends a batch that holds exactly one event.
            send(TextbookBatchRequest(installationId, appVersion, listOf(event)))
        }
    }

    /**
     * Runs the checks in order: ids, names, word count, serial, base URL, then zone. The first
     * failed check logs a skip and returns null. The trimmed values are the ones placed in the
     * payload. Because the eventId is a fresh random UUID, calling this twice for the same view
     * gives two distinct events.
     */
    internal fun buildEvent(view: TextbookWordView): TextbookEvent? {
        val textbookId = view.textbookId.trim()
        val unitId = view.unitId.trim()
        val wordId = view.wordId.trim()
        if (textbookId.isEmpty() || unitId.isEmpty() || wordId.isEmpty()) {
            logSkip("教材/单元/单词 ID 为空，跳过教材单词上报")
            return null
        }

        val textbookName = view.textbookName.trim()
        val unitName = view.unitName.trim()
        if (textbookName.isEmpty() || unitName.isEmpty()) {
            logSkip("缺少教材或单元名称，跳过教材单词上报")
            return null
        }
        // Zero or negative counts are rejected; 1 passes.
        if (view.unitTotalWords <= 0) {
            logSkip("单元单词数无效，跳过教材单词上报")
            return null
        }

        // takeIf turns a blank serial into null, so the elvis branch runs. Its return null exits
        // buildEvent itself, not just the run block.
        val serial = deviceSerialNumberProvider()?.trim()?.takeIf { it.isNotEmpty() }
            ?: run {
                logSkip("未连接设备或未取得 SN，跳过教材单词上报")
                return null
            }
        // Checked here so that no coroutine is launched without an endpoint; send checks the URL
        // again.
        if (baseUrl.isNullOrBlank()) {
            logSkip("学习接口 BaseURL 未配置，跳过教材单词上报")
            return null
        }
        // runCatching turns an exception from the provider into null, and the null is then treated
        // like a blank id.
        val zoneId = runCatching { zoneIdProvider().id }.getOrNull()
        if (zoneId.isNullOrBlank()) {
            logSkip("无法取得设备时区，跳过教材单词上报")
            return null
        }

        // schemaVersion is fixed at 1 for every event.
        return TextbookEvent(
            eventId = UUID.randomUUID().toString(),
            schemaVersion = 1,
            deviceSn = serial,
            eventType = TextbookEventTypeWordViewed,
            timezone = zoneId,
            payload = TextbookWordViewedPayload(
                textbookId = textbookId,
                unitId = unitId,
                wordId = wordId,
                textbookName = textbookName,
                unitName = unitName,
                unitTotalWords = view.unitTotalWords,
            ),
        )
    }

    /**
     * Steps run in order: URL, API key, request building, then the network call. Each failure is
     * logged rather than thrown, except CancellationException, which is rethrown during the call.
     */
    internal suspend fun send(request: TextbookBatchRequest) {
        // Example: a base of "svc//" becomes "svc/v1/learning/events/batch". trimEnd removes all
        // trailing slashes, so no double slash appears.
        val url = baseUrl?.trimEnd('/')?.plus(TextbookEventsBatchPath)
        if (url.isNullOrBlank()) {
            logSkip("学习接口 BaseURL 未配置，跳过教材单词上报")
            return
        }
        // The key is read on every send. A throwing provider is logged as a skip. A blank key
        // becomes null and is caught by the check that follows.
        val apiKey = try {
            apiKeyProvider()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (error: Exception) {
            logSkip("读取学习接口 Key 失败，跳过教材单词上报", error)
            return
        }
        if (apiKey.isNullOrEmpty()) {
            logSkip("学习接口 Key 未配置，跳过教材单词上报")
            return
        }

        // Both encoding and Request.Builder.url can throw; url does so on a malformed URL. Either
        // failure is logged as a skip before any network use.
        val httpRequest = try {
            val body = json.encodeToString(TextbookBatchRequest.serializer(), request)
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", TextbookJsonContentType)
                .header("Authorization", "Bearer $apiKey")
                .tag(
                    NetworkRequestDiagnosticTag::class.java,
                    NetworkRequestDiagnosticTag(TextbookEventsBatchPath),
                )
                .post(body.toRequestBody(TextbookJsonMediaType))
                .build()
        } catch (error: Exception) {
            logSkip("构造教材单词请求失败，跳过教材单词上报", error)
            return
        }

        // execute blocks the thread, so it is moved to the IO dispatcher; withContext suspends
        // until the call finishes.
        withContext(Dispatchers.IO) {
            try {
                // use closes the response on every path, including the early returns below.
                client.newCall(httpRequest).execute().use { response ->
                    val requestId = response.header("X-Request-Id")
                    // The body is decoded before the status check, so error responses can still
                    // supply the trace and error fields. Any failure gives null, including an
                    // empty body or an error while reading the body, and the network-failure
                    // branch is not taken.
                    val envelope = try {
                        json.decodeFromString(
                            TextbookBatchResponse.serializer(),
                            response.body?.string().orEmpty(),
                        )
                    } catch (_: Throwable) {
                        null
                    }

                    // A non-2xx status logs the HTTP code together with whatever error fields were
                    // decoded, then stops.
                    if (!response.isSuccessful) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "教材单词上报失败",
                                message = "HTTP ${response.code}",
                                fields = errorFields(requestId, envelope),
                            ),
                        )
                        return@withContext
                    }
                    // A 2xx response whose body did not decode is logged with only the request id,
                    // if the header was present.
                    if (envelope == null) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "教材单词上报失败",
                                message = "响应不是有效的学习事件回执",
                                fields = listOfNotNull(requestId?.let { AppLogField.string("request_id", it) }),
                            ),
                        )
                        return@withContext
                    }
                    // A 2xx response can still carry an error envelope; it is logged with the same
                    // fields as an HTTP failure.
                    if (envelope.type == TextbookEnvelopeTypeError) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "教材单词上报失败",
                                message = "服务端返回 error envelope",
                                fields = errorFields(requestId, envelope),
                            ),
                        )
                        return@withContext
                    }

                    // A missing data object and a missing results list both become an empty list
                    // here.
                    val results = envelope.data?.results.orEmpty()
                    if (results.isEmpty()) {
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = AppLogLevel.Error,
                                name = "教材单词上报失败",
                                message = "回执缺少 results",
                                fields = listOfNotNull(
                                    requestId?.let { AppLogField.string("request_id", it) },
                                    envelope.traceId?.let { AppLogField.string("trace_id", it) },
                                ),
                            ),
                        )
                        return@withContext
                    }

                    // Logs one entry per returned result. Results are not matched against the
                    // event id that was sent.
                    results.forEach { result ->
                        val level = if (result.status == TextbookResultAccepted) AppLogLevel.Info else AppLogLevel.Warning
                        logEvent(
                            AppLogEvent(
                                domain = AppLogDomain.LearningReport,
                                level = level,
                                name = "教材单词上报结果",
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
                // Rethrown so that cancellation reaches the coroutine instead of being logged as
                // an unexpected error.
                throw error
            } catch (error: IOException) {
                // Connection failures and timeouts land here; an OkHttp timeout is an
                // InterruptedIOException, which is a subclass of IOException.
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "教材单词上报失败",
                        message = "网络请求失败",
                        fields = AppLogField.errorSummary(error),
                    ),
                )
            } catch (error: Exception) {
                // Catches any other exception from the call or from the logging inside it.
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "教材单词上报失败",
                        message = "上报时发生未预期异常",
                        fields = AppLogField.errorSummary(error),
                    ),
                )
            }
        }
    }

    /**
     * Leaves out every null piece. With a null envelope, only request_id remains, if the header
     * was present; with both null, the list is empty.
     */
    private fun errorFields(
        requestId: String?,
        envelope: TextbookBatchResponse?,
    ): List<AppLogField> = listOfNotNull(
        requestId?.let { AppLogField.string("request_id", it) },
        envelope?.traceId?.let { AppLogField.string("trace_id", it) },
        envelope?.error?.code?.let { AppLogField.string("code", it) },
        envelope?.error?.detailCode?.let { AppLogField.string("detail_code", it) },
        envelope?.error?.message?.let { AppLogField.string("server_message", it) },
    )

    /**
     * Logs at Warning level, and attaches an error summary only when a throwable is passed.
     */
    private fun logSkip(message: String, error: Throwable? = null) {
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.LearningReport,
                level = AppLogLevel.Warning,
                name = "教材单词上报跳过",
                message = message,
                fields = error?.let { AppLogField.errorSummary(it) }.orEmpty(),
            ),
        )
    }
}
