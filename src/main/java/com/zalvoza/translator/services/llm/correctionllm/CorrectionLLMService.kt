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
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import kotlinx.serialization.json.Json

/**
 * The internal constructor accepts any client. Here model only feeds log fields, so the public
 * constructors pass configuration.model to keep the logs in step with the client.
 */
class CorrectionLLMService internal constructor(
    private val client: LiteLLMChatCompletionClientProtocol,
    private val model: String = "测试模型"
) : CorrectionServiceProtocol {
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
            serviceName = "语法纠错"
        ),
        model = configuration.model
    )

    /**
     * Same wiring as the configuration-only constructor, except the caller supplies the HTTP
     * client.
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
            serviceName = "语法纠错",
            httpClient = httpClient
        ),
        model = configuration.model
    )

    private val json = Json {
        // Extra keys in the model's JSON are skipped instead of failing the decode.
        ignoreUnknownKeys = true
    }

    override suspend fun correct(request: CorrectionRequest): CorrectionResult {
        // A whitespace-only transcript fails with EmptyTranscript before any request is sent or
        // logged.
        val transcriptText = request.transcriptText.trim()
        if (transcriptText.isEmpty()) {
            throw CorrectionServiceError.EmptyTranscript
        }

        // Start time for the elapsed milliseconds attached to every later log entry.
        val requestStartedAt = System.nanoTime()
        logCorrectionLLM(
            event = "语法纠错请求开始",
            message = "语法纠错请求开始",
            fields = logFields(request, transcriptText, model)
        )

        val content = try {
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
            val mappedError = mapClientError(error)
            logCorrectionLLM(
                level = AppLogLevel.Error,
                event = "语法纠错请求失败",
                message = "语法纠错请求失败",
                fields = logFields(
                    request,
                    transcriptText,
                    model,
                    requestStartedAt.elapsedMillisecondsSince()
                ) + mappedError.logFields()
            )
            throw mappedError
        } catch (error: Throwable) {
            val mappedError = CorrectionLLMServiceError.Transport(
                error.message ?: error.toString()
            )
            logCorrectionLLM(
                level = AppLogLevel.Error,
                event = "语法纠错请求失败",
                message = "语法纠错请求失败",
                fields = logFields(
                    request,
                    transcriptText,
                    model,
                    requestStartedAt.elapsedMillisecondsSince()
                ) + mappedError.logFields()
            )
            throw mappedError
        }

        // decodeReview only throws RequestFailed, so each parse failure is logged twice: first
        // with the response length, then as a general request failure.
        val review = try {
            decodeReview(content)
        } catch (error: CorrectionLLMServiceError) {
            logCorrectionLLM(
                level = AppLogLevel.Error,
                event = "语法纠错响应解析失败",
                message = "语法纠错响应解析失败",
                fields = logFields(
                    request,
                    transcriptText,
                    model,
                    requestStartedAt.elapsedMillisecondsSince()
                ) + AppLogField.contentLength(
                    key = "响应内容",
                    value = content
                ) + error.logFields()
            )
            logCorrectionLLM(
                level = AppLogLevel.Error,
                event = "语法纠错请求失败",
                message = "语法纠错请求失败",
                fields = logFields(
                    request,
                    transcriptText,
                    model,
                    requestStartedAt.elapsedMillisecondsSince()
                ) + error.logFields()
            )
            throw error
        }

        // A sensitive review may arrive without spoken text, but a non-sensitive one must have it.
        if (!review.isSensitive && review.spokenText == null) {
            throw CorrectionServiceError.EmptyReviewContent
        }

        logCorrectionLLM(
            event = "语法纠错请求成功",
            message = "语法纠错请求成功",
            fields = logFields(
                request,
                transcriptText,
                model,
                requestStartedAt.elapsedMillisecondsSince()
            ) + AppLogField.contentLength(
                key = "响应内容",
                value = content
            )
        )

        return CorrectionResult(
            requestId = request.id,
            review = review
        )
    }

    private fun decodeReview(content: String): CorrectionReviewPayload {
        // The reply may be wrapped in a Markdown code fence, which is removed before decoding.
        val jsonText = LiteLLMContentFormatter.stripMarkdownCodeFence(content)
        return try {
            val response = json.decodeFromString<CorrectionLLMReviewResponse>(jsonText)
            // Arguments are positional, so they must follow the payload's parameter order:
            // message, corrected sentence, result.
            CorrectionReviewPayload(
                response.message,
                response.correctedSentence,
                response.result
            )
        } catch (error: Throwable) {
            // Every decode failure, whatever its cause, becomes RequestFailed carrying the
            // stripped text, so it is never retryable.
            throw CorrectionLLMServiceError.RequestFailed("语法纠错结果解析失败: $jsonText")
        }
    }

    /**
     * Exhaustive over the client errors. InvalidResponse maps to the detail-free InvalidResponse.
     */
    private fun mapClientError(error: LiteLLMClientError): CorrectionLLMServiceError {
        return when (error) {
            is LiteLLMClientError.InvalidResponse -> CorrectionLLMServiceError.InvalidResponse
            is LiteLLMClientError.RequestFailed -> CorrectionLLMServiceError.RequestFailed(error.detail)
            is LiteLLMClientError.Transport -> CorrectionLLMServiceError.Transport(error.detail)
        }
    }
}
