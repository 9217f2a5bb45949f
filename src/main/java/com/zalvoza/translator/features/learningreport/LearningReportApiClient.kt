/*
 * Fetches a learning report for one device, date and timezone over HTTP and turns the reply into a
 * LearningReportResult. requestReport builds the URL from baseUrl, runs a blocking OkHttp call on
 * the IO dispatcher and parses the body into an envelope with Gson. It then picks a result from
 * the HTTP code, the envelope type and the body status. Every branch logs through logSuccess,
 * logNotAvailable or logFailure, which feed the injected logEvent callback. Network and other
 * exceptions become Failure results, while cancellation is rethrown, and toReportData checks a
 * ready body section by section before a Ready result is built.
 */
package com.zalvoza.translator.features.learningreport

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticTag
import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null or unparseable baseUrl makes every request fail at once without a network call; logEvent
 * can be swapped for a test collector in place of the shared logger.
 */
class LearningReportApiClient(
    private val baseUrl: String?,
    private val client: OkHttpClient = defaultLearningReportClient(),
    private val gson: Gson = Gson(),
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log
) : LearningReportFetcher {
    override suspend fun requestReport(
        deviceSn: String,
        date: LocalDate,
        timezone: String
    ): LearningReportResult {
        // Trailing slashes are trimmed before the path is added, so a base of host/api/ becomes
        // host/api/v1/learning/reports; the builder encodes the query values, and the date goes
        // out in ISO yyyy-MM-dd form.
        val url = baseUrl
            ?.trimEnd('/')
            ?.let { "$it$ReportsPath" }
            ?.toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("deviceSn", deviceSn)
            ?.addQueryParameter("date", date.toString())
            ?.addQueryParameter("timezone", timezone)
            ?.build()
            ?: return LearningReportResult.Failure(null, "学习报告 BaseURL 未配置")
        // The tag is stored under its own class, so code holding the request can read it back by
        // that type.
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .tag(
                NetworkRequestDiagnosticTag::class.java,
                NetworkRequestDiagnosticTag(operation = ReportsPath)
            )
            .get()
            .build()
        // execute() blocks the calling thread, so the call is moved to the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // use closes the response on every branch, including when an exception is thrown.
                client.newCall(request).execute().use { response ->
                    val requestId = response.header("X-Request-Id")
                    // A missing body becomes an empty string; Gson returns null for empty input,
                    // and runCatching turns malformed JSON into null, so a null envelope falls
                    // through to the checks that use only the status code.
                    val responseText = response.body?.string()
                    val envelope = runCatching {
                        gson.fromJson(responseText.orEmpty(), LearningReportEnvelope::class.java)
                    }.getOrNull()
                    val body = envelope?.data
                    // Branch order matters: the 200 cases with a known status come first, then
                    // 202, 409, any other 200, then everything else. For example, a 200 whose
                    // status is "failed" ends as Failure(200), and a 202 with no parseable
                    // envelope still yields Generating.
                    when {
                        response.code == 200 &&
                            envelope?.type == EnvelopeTypeResponse &&
                            body?.status == StatusReady -> runCatching {
                                body?.toReportData()
                            }.getOrNull()?.let { report ->
                                logSuccess("ready", requestId, envelope?.traceId)
                                LearningReportResult.Ready(report)
                            } ?: run {
                                logFailure(AppLogLevel.Warning, "HTTP 200 但 ready 报告字段不完整", requestId, envelope?.traceId)
                                LearningReportResult.Failure(200, "invalid report response")
                            }
                        response.code == 200 && envelope?.type == EnvelopeTypeResponse && body?.status == StatusEmpty -> {
                            logSuccess("empty", requestId, envelope?.traceId)
                            LearningReportResult.Empty
                        }
                        response.code == 200 && envelope?.type == EnvelopeTypeResponse && body?.status == StatusGenerating -> {
                            logNotAvailable(response.code, requestId, envelope?.traceId, envelope)
                            // The retry delay is taken first from the body, then from a
                            // Retry-After header only if it is a plain integer, else 2. A header
                            // of "30" gives 30, but a header in date form gives 2.
                            LearningReportResult.Generating(
                                httpStatus = response.code,
                                retryAfterSeconds = body?.retryAfterSeconds
                                    ?: response.header("Retry-After")?.toIntOrNull()
                                    ?: DefaultRetryAfterSeconds
                            )
                        }
                        response.code == 202 -> {
                            logNotAvailable(response.code, requestId, envelope?.traceId, envelope)
                            LearningReportResult.Generating(
                                httpStatus = response.code,
                                retryAfterSeconds = body?.retryAfterSeconds
                                    ?: response.header("Retry-After")?.toIntOrNull()
                                    ?: DefaultRetryAfterSeconds
                            )
                        }
                        response.code == 409 -> {
                            logNotAvailable(response.code, requestId, envelope?.traceId, envelope)
                            // An availableDate that is missing or not in ISO form gives null
                            // instead of failing the whole result.
                            LearningReportResult.NotAvailableYet(
                                httpStatus = response.code,
                                availableDate = envelope?.error?.availableDate
                                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                            )
                        }
                        response.code == 200 -> {
                            logFailure(AppLogLevel.Warning, "HTTP 200 但响应不是有效报告", requestId, envelope?.traceId)
                            LearningReportResult.Failure(200, "invalid report response")
                        }
                        else -> {
                            logFailure(AppLogLevel.Error, "HTTP ${response.code}", requestId, envelope?.traceId, envelope)
                            LearningReportResult.Failure(response.code, "HTTP ${response.code}")
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "学习报告请求失败",
                        message = "网络请求失败",
                        fields = AppLogField.errorSummary(error)
                    )
                )
                LearningReportResult.Failure(null, error.message ?: "network error")
            } catch (error: Exception) {
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.LearningReport,
                        level = AppLogLevel.Error,
                        name = "学习报告请求失败",
                        message = "未预期异常",
                        fields = AppLogField.errorSummary(error)
                    )
                )
                LearningReportResult.Failure(null, error.message ?: "unexpected error")
            }
        }
    }

    /**
     * Success is logged at Info level with the status string and any request and trace ids.
     */
    private fun logSuccess(status: String, requestId: String?, traceId: String?) {
        log(
            level = AppLogLevel.Info,
            name = "学习报告请求成功",
            message = "status=$status",
            requestId = requestId,
            traceId = traceId
        )
    }

    /**
     * Generating and not-yet-available replies are logged at Info, not as errors, and include the
     * server's error details.
     */
    private fun logNotAvailable(
        httpStatus: Int,
        requestId: String?,
        traceId: String?,
        envelope: LearningReportEnvelope?
    ) {
        log(
            level = AppLogLevel.Info,
            name = "学习报告暂不可用",
            message = "HTTP $httpStatus",
            requestId = requestId,
            traceId = traceId,
            extra = errorFields(envelope)
        )
    }

    /**
     * The caller chooses the level: Warning for an unusable 200, Error for other codes.
     */
    private fun logFailure(
        level: AppLogLevel,
        message: String,
        requestId: String?,
        traceId: String?,
        envelope: LearningReportEnvelope? = null
    ) {
        log(
            level = level,
            name = "学习报告请求失败",
            message = message,
            requestId = requestId,
            traceId = traceId,
            extra = errorFields(envelope)
        )
    }

    /**
     * Only the error fields that are present are added, in a fixed order; a null envelope or error
     * gives an empty list.
     */
    private fun errorFields(envelope: LearningReportEnvelope?): List<AppLogField> =
        listOfNotNull(
            envelope?.error?.code?.let { AppLogField.string("code", it) },
            envelope?.error?.detailCode?.let { AppLogField.string("detail_code", it) },
            envelope?.error?.message?.let { AppLogField.string("server_message", it) },
            envelope?.error?.availableDate?.let { AppLogField.string("available_date", it) }
        )

    /**
     * The event's fields are request_id and trace_id when present, followed by extra and then
     * fields.
     */
    private fun log(
        level: AppLogLevel,
        name: String,
        message: String,
        requestId: String? = null,
        traceId: String? = null,
        extra: List<AppLogField> = emptyList(),
        fields: List<AppLogField> = emptyList()
    ) {
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.LearningReport,
                level = level,
                name = name,
                message = message,
                fields = listOfNotNull(
                    requestId?.let { AppLogField.string("request_id", it) },
                    traceId?.let { AppLogField.string("trace_id", it) }
                ) + extra + fields
            )
        )
    }

    private companion object {
        const val ReportsPath = "/v1/learning/reports"
        const val EnvelopeTypeResponse = "response"
        const val StatusReady = "ready"
        const val StatusEmpty = "empty"
        const val StatusGenerating = "generating"
        /**
         * Used when neither the body nor the Retry-After header gives a usable delay.
         */
        const val DefaultRetryAfterSeconds = 2
    }
}

/**
 * The call timeout of 20 seconds limits the whole call, including connecting and reading, so a
 * slow connect plus a slow read cannot exceed it.
 */
private fun defaultLearningReportClient(): OkHttpClient =
    OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory(
                service = "learning_report"
            )
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

// Returns null when any required section is missing or incomplete.
private fun LearningReportBody.toReportData(): LearningReportData? {
    val resolvedDate = date ?: return null
    // The weekly activity must hold exactly 7 days; 6 or 8 entries reject the report.
    val resolvedWeeklyActivity = weeklyActivity
        ?.takeIf { it.days.size == 7 }
        ?: return null
    // The highlight must have non-blank text; whitespace alone counts as blank.
    val resolvedHighlight = highlight?.takeIf { it.dataText.isNotBlank() } ?: return null
    // Modules only need to be present; an empty list is accepted.
    val resolvedModules = modules ?: return null
    // Both the advice title and its action text must be non-blank.
    val resolvedAdvice = advice?.takeIf {
        it.title.isNotBlank() && it.actionText.isNotBlank()
    } ?: return null
    return LearningReportData(
        date = resolvedDate,
        weeklyActivity = resolvedWeeklyActivity,
        highlight = resolvedHighlight,
        modules = resolvedModules,
        advice = resolvedAdvice
    )
}
