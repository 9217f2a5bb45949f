/*
 * Turns a speech transcript into a grammar-correction review by sending the trimmed text to a
 * chat-completion client that is asked for a JSON object, then decoding the reply into a
 * CorrectionReviewPayload. correct() checks the input, calls the client, decodes the reply and
 * checks its content, in that order. It logs a start event, and a success or failure event at each
 * stage, with the elapsed time measured from one monotonic start timestamp. Client and other
 * errors are mapped to CorrectionLLMServiceError before they are rethrown, while coroutine
 * cancellation passes through unchanged.
 */
package com.zalvoza.translator.services.llm.correctionllm

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionRequest
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionResult
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionServiceError
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionServiceProtocol
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClient
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientConfiguration
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientProtocol
import com.zalvoza.translator.services.llm.shared.LiteLLMChatMessage
import com.zalvoza.translator.services.llm.shared.LiteLLMClientError
import com.zalvoza.translator.services.llm.shared.LiteLLMContentFormatter
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMResponseFormat
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

/**
 * The model string is used only in log fields. The model actually requested is whatever the
 * injected client was configured with, so the two can differ when this constructor is used
 * directly.
 */
class CorrectionLLMService internal constructor(
    private val client: LiteLLMChatCompletionClientProtocol,
    private val model: String = "测试模型"
) : CorrectionServiceProtocol {
    /**
     * Builds the client from the configuration and passes configuration.model both to the client
     * and to the logged model field, so the two always match.
     */
    constructor(
        configuration: CorrectionLLMConfiguration
    ) : this(
        client = LiteLLMChatCompletionClient(
            configuration = LiteLLMChatCompletionClientConfiguration(
                apiKey = configuration.apiKey,
                model = configuration.model,
                endpoint = configuration.endpoint,
                timeoutInterval = configuration.timeoutInterval,
                maxRetryCount = configuration.maxRetryCount
            ),
            operationName = "语法纠错"
        ),
        model = configuration.model
    )

    /**
     * Same as the constructor above, but the caller supplies the HTTP client the LiteLLM client
     * sends through.
     */
    constructor(
        configuration: CorrectionLLMConfiguration,
        httpClient: LiteLLMHTTPClient
    ) : this(
        client = LiteLLMChatCompletionClient(
            configuration = LiteLLMChatCompletionClientConfiguration(
                apiKey = configuration.apiKey,
                model = configuration.model,
                endpoint = configuration.endpoint,
                timeoutInterval = configuration.timeoutInterval,
                maxRetryCount = configuration.maxRetryCount
            ),
            operationName = "语法纠错",
            httpClient = httpClient
        ),
        model = configuration.model
    )

    /**
     * Extra keys in the model's JSON reply are skipped instead of making decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun correct(request: CorrectionRequest): CorrectionResult {
        // Trimming first means a whitespace-only transcript such as "  \n" is rejected here,
        // before any log event or network call.
        val transcriptText = request.transcriptText.trim()
        if (transcriptText.isEmpty()) {
            throw CorrectionServiceError.EmptyTranscript
        }

        // Every latency field below is measured from this System.nanoTime() value, including the
        // ones on the failure paths.
        val requestStartedAt = System.nanoTime()
        logCorrectionLLM(
            name = "语法纠错请求开始",
            message = "语法纠错请求开始",
            fields = request.logFields(transcriptText, model)
        )

        val content = try {
            // Sends one user message holding only the transcript and asks for a JSON-object
            // response.
            client.complete(
                messages = listOf(
                    LiteLLMChatMessage(
                        role = "user",
                        content = transcriptText
                    )
                ),
                responseFormat = LiteLLMResponseFormat.JsonObject
            )
        } catch (error: LiteLLMClientError) {
            // The error is mapped before logging so that the failure event records the service
            // error type and its retry flag.
            val mappedError = mapClientError(error)
            logCorrectionLLM(
                level = AppLogLevel.Error,
                name = "语法纠错请求失败",
                message = "语法纠错请求失败",
                fields = request.logFields(
                    transcriptText,
                    model,
                    elapsedMillisecondsSince(requestStartedAt)
                ) + mappedError.logFields()
            )
            throw mappedError
        } catch (error: CancellationException) {
            // This must stay ahead of the Throwable catch. Otherwise cancellation would be
            // rethrown as a Transport error instead of stopping the coroutine.
            throw error
        } catch (error: Throwable) {
            // Any other failure becomes Transport, the only retryable case. When the error has no
            // message, its toString() is used.
            val mappedError = CorrectionLLMServiceError.Transport(
                error.message ?: error.toString()
            )
            logCorrectionLLM(
                level = AppLogLevel.Error,
                name = "语法纠错请求失败",
                message = "语法纠错请求失败",
                fields = request.logFields(
                    transcriptText,
                    model,
                    elapsedMillisecondsSince(requestStartedAt)
                ) + mappedError.logFields()
            )
            throw mappedError
        }

        val review = try {
            decodeReview(content)
        } catch (error: CorrectionLLMServiceError) {
            // Two events are logged: a parse-specific one carrying the raw response length, then
            // the same generic failure event the request-error paths emit.
            logCorrectionLLM(
                level = AppLogLevel.Error,
                name = "语法纠错响应解析失败",
                message = "语法纠错响应解析失败",
                fields = request.logFields(
                    transcriptText,
                    model,
                    elapsedMillisecondsSince(requestStartedAt)
                ) + AppLogField.contentLength(
                    key = "响应内容",
                    value = content
                ) + error.logFields()
            )
            logCorrectionLLM(
                level = AppLogLevel.Error,
                name = "语法纠错请求失败",
                message = "语法纠错请求失败",
                fields = request.logFields(
                    transcriptText,
                    model,
                    elapsedMillisecondsSince(requestStartedAt)
                ) + error.logFields()
            )
            throw error
        }

        // Only a review flagged sensitive may come back without spoken text. This rejection is
        // thrown without a failure log event.
        if (!review.isSensitive && review.spokenText == null) {
            throw CorrectionServiceError.EmptyReviewContent
        }

        logCorrectionLLM(
            name = "语法纠错请求成功",
            message = "语法纠错请求成功",
            fields = request.logFields(
                transcriptText,
                model,
                elapsedMillisecondsSince(requestStartedAt)
            ) + AppLogField.contentLength(
                key = "响应内容",
                value = content
            )
        )

        // Echoes the request id so the caller can match the result to its request.
        return CorrectionResult(
            id = request.id,
            review = review
        )
    }

    private fun decodeReview(content: String): CorrectionReviewPayload {
        // Strips any markdown code fence first, since models often wrap JSON in one even when
        // asked for a JSON object.
        val jsonText = LiteLLMContentFormatter.stripMarkdownCodeFence(content)
        return try {
            val response = json.decodeFromString<CorrectionLLMReviewResponse>(jsonText)
            CorrectionReviewPayload(
                response.message,
                response.correctedSentence,
                response.result
            )
        } catch (error: Throwable) {
            // Every decoding failure becomes a non-retryable RequestFailed whose detail embeds the
            // JSON text. Logging records only that detail's length.
            throw CorrectionLLMServiceError.RequestFailed("语法纠错结果解析失败: $jsonText")
        }
    }

    /**
     * The when covers the three client error cases one to one. InvalidResponse carries no detail
     * across.
     */
    private fun mapClientError(error: LiteLLMClientError): CorrectionLLMServiceError {
        return when (error) {
            is LiteLLMClientError.InvalidResponse -> CorrectionLLMServiceError.InvalidResponse
            is LiteLLMClientError.RequestFailed -> CorrectionLLMServiceError.RequestFailed(error.detail)
            is LiteLLMClientError.Transport -> CorrectionLLMServiceError.Transport(error.detail)
        }
    }
}

/**
 * listOfNotNull drops the latency field when it is null. The start event therefore has three
 * fields and every later event has four.
 */
private fun CorrectionRequest.logFields(
    normalizedTranscript: String,
    model: String,
    latencyMillis: Long? = null
): List<AppLogField> =
    listOfNotNull(
        AppLogField.string("纠错ID", id),
        AppLogField.string("模型", model),
        AppLogField.contentLength("转写文本", normalizedTranscript),
        latencyMillis?.let { AppLogField.durationMillis("耗时毫秒", it) }
    )

/**
 * Each branch logs the retry flag. Error detail is logged only as a content length, not as text.
 */
private fun CorrectionLLMServiceError.logFields(): List<AppLogField> =
    when (this) {
        CorrectionLLMServiceError.InvalidResponse ->
            listOf(
                AppLogField.string("错误类型", "响应无法识别"),
                AppLogField.bool("可重试", isRetryable)
            )
        is CorrectionLLMServiceError.RequestFailed ->
            listOf(
                AppLogField.string("错误类型", "请求失败"),
                AppLogField.contentLength("错误消息", detail),
                AppLogField.bool("可重试", isRetryable)
            )
        is CorrectionLLMServiceError.Transport ->
            listOf(
                AppLogField.string("错误类型", "传输失败"),
                AppLogField.contentLength("错误消息", detail),
                AppLogField.bool("可重试", isRetryable)
            )
    }

/**
 * Integer division truncates, so 2_999_999 ns elapsed logs as 2 ms.
 */
private fun elapsedMillisecondsSince(startNanoseconds: Long): Long =
    (System.nanoTime() - startNanoseconds) / 1_000_000L

/**
 * Events default to Info. Failure paths pass Error explicitly.
 */
private fun logCorrectionLLM(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList()
) {
    // Every event from this file goes to the shared logger under the Llm domain.
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Llm,
            level = level,
            name = name,
            message = message,
            fields = fields
        )
    )
}
