/*
 * Turns a scenario practice request into generated scenario content by sending one user prompt to
 * a chat completion client in JSON-object mode and decoding the reply. The public constructor
 * builds that client from the configuration, while the internal constructors take a ready client
 * or an HTTP client. generate builds the prompt, calls the client, turns client errors into this
 * service's errors, strips any Markdown code fence and then decodes the text.
 */
package com.zalvoza.translator.services.llm.scenariopracticellm

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeGeneratedScenarioContent
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClient
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientConfiguration
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientProtocol
import com.zalvoza.translator.services.llm.shared.LiteLLMChatMessage
import com.zalvoza.translator.services.llm.shared.LiteLLMClientError
import com.zalvoza.translator.services.llm.shared.LiteLLMContentFormatter
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMResponseFormat
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ScenarioPracticeLLMService internal constructor(
    private val client: LiteLLMChatCompletionClientProtocol
) : ScenarioPracticeLLMServicing {

    /**
     * Lenient decoder: extra keys the model adds beyond the content type's fields are ignored
     * instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Passes each configuration field unchanged to the shared client, so timeoutInterval stays in
     * seconds, and labels the client with this operation's name.
     */
    constructor(
        configuration: ScenarioPracticeLLMConfiguration
    ) : this(
        client = LiteLLMChatCompletionClient(
            configuration = LiteLLMChatCompletionClientConfiguration(
                apiKey = configuration.apiKey,
                model = configuration.model,
                endpoint = configuration.endpoint,
                timeoutInterval = configuration.timeoutInterval,
                maxRetryCount = configuration.maxRetryCount
            ),
            operationName = "情景练习生成"
        )
    )

    /**
     * Same wiring as the public constructor, but the shared client sends its requests through the
     * given HTTP client.
     */
    internal constructor(
        configuration: ScenarioPracticeLLMConfiguration,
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
            operationName = "情景练习生成",
            httpClient = httpClient
        )
    )

    /**
     * Client errors and decode failures both reach the caller as ScenarioPracticeLLMServiceError.
     */
    override suspend fun generate(
        request: ScenarioPracticeLLMRequest
    ): ScenarioPracticeGeneratedScenarioContent {
        val rawContent = try {
            client.complete(
                messages = listOf(LiteLLMChatMessage(role = "user", content = makePrompt(request))),
                responseFormat = LiteLLMResponseFormat.JsonObject
            )
        } catch (error: LiteLLMClientError) {
            // Turns the shared client's error into this service's error type, so callers handle a
            // single error family.
            throw error.mapClientError()
        }
        // The reply may arrive wrapped in a Markdown code fence even in JSON mode, so the fence is
        // removed before decoding.
        val jsonContent = LiteLLMContentFormatter.stripMarkdownCodeFence(rawContent)
        return runCatching {
            json.decodeFromString<ScenarioPracticeGeneratedScenarioContent>(jsonContent)
        }.getOrElse {
            // Any decode failure, whether malformed JSON or a shape the content type rejects,
            // becomes RequestFailed with the stripped text attached, so the model's output can be
            // inspected.
            throw ScenarioPracticeLLMServiceError.RequestFailed("情景练习生成结果解析失败: $jsonContent")
        }
    }

    /**
     * Joins fixed instructions and the required JSON field names with newlines. Only the word and
     * the source tag change per request; for example, source Correction writes "source:
     * correction".
     */
    private fun makePrompt(request: ScenarioPracticeLLMRequest): String {
        return listOf(
            "请围绕指定单词生成一个适合移动端英语学习的情景练习。",
            "输出必须是 JSON 对象，字段包括 title、description、exerciseCount、wordCount、estimatedMinutes、exercises。",
            "selectedWord: ${request.selectedWord}",
            "source: ${request.source.rawValue}",
            "请直接返回 JSON，不要输出额外说明。"
        ).joinToString("\n")
    }

    /**
     * Covers every client error case with no else branch. RequestFailed and Transport keep their
     * detail, and InvalidResponse maps to this service's InvalidResponse, which carries no detail.
     */
    private fun LiteLLMClientError.mapClientError(): ScenarioPracticeLLMServiceError =
        when (this) {
            is LiteLLMClientError.InvalidResponse -> ScenarioPracticeLLMServiceError.InvalidResponse
            is LiteLLMClientError.RequestFailed -> ScenarioPracticeLLMServiceError.RequestFailed(detail)
            is LiteLLMClientError.Transport -> ScenarioPracticeLLMServiceError.Transport(detail)
        }
}
