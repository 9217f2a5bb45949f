/*
 * Sends a transcript to an LLM chat-completion client as a single user message and turns the
 * trimmed reply into an allow or block decision. Each of the three constructors leaves the service
 * with one client. It is built from the configuration, built around a supplied HTTP client, or
 * passed in whole; the first two copy the configuration and use the same operation name. moderate
 * rejects blank text, calls the client, maps its failures into ContentModerationServiceError, and
 * accepts only the replies "1" and "0".
 */
package com.zalvoza.translator.services.llm.contentmoderation

import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClient
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientConfiguration
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientProtocol
import com.zalvoza.translator.services.llm.shared.LiteLLMChatMessage
import com.zalvoza.translator.services.llm.shared.LiteLLMClientError
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import kotlin.coroutines.cancellation.CancellationException

class ContentModerationService : ContentModerationServiceProtocol {
    private val client: LiteLLMChatCompletionClientProtocol

    constructor(configuration: ContentModerationConfiguration) {
        client = makeClient(configuration)
    }

    constructor(
        configuration: ContentModerationConfiguration,
        httpClient: LiteLLMHTTPClient
    ) {
        client = LiteLLMChatCompletionClient(
            configuration = configuration.toClientConfiguration(),
            operationName = "内容审核",
            httpClient = httpClient
        )
    }

    constructor(client: LiteLLMChatCompletionClientProtocol) {
        this.client = client
    }

    override suspend fun moderate(request: ContentModerationRequest): ContentModerationResult {
        // Blank or whitespace-only text fails with InvalidResponse before any request is sent.
        if (request.transcriptText.isBlank()) {
            throw ContentModerationServiceError.InvalidResponse
        }

        // LiteLLMClientError is caught before Throwable so its variants keep their own mapping;
        // cancellation is rethrown and anything else becomes Transport.
        val content = try {
            client.complete(
                messages = listOf(
                    LiteLLMChatMessage(
                        role = "user",
                        content = request.transcriptText
                    )
                )
            )
        } catch (error: LiteLLMClientError) {
            throw mapClientError(error)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Falls back to toString when the throwable has no message, so Transport still gets
            // non-null detail text.
            throw ContentModerationServiceError.Transport(error.message ?: error.toString())
        }.trim()

        // Matching is exact after trimming: a reply of " 1\n" becomes Allowed, while "1." or "Yes"
        // throws InvalidResponse.
        val decision = when (content) {
            "1" -> ContentModerationDecision.Allowed
            "0" -> ContentModerationDecision.Blocked
            else -> throw ContentModerationServiceError.InvalidResponse
        }

        return ContentModerationResult(id = request.id, decision = decision)
    }

    private fun makeClient(configuration: ContentModerationConfiguration): LiteLLMChatCompletionClient {
        return LiteLLMChatCompletionClient(
            configuration = configuration.toClientConfiguration(),
            operationName = "内容审核"
        )
    }

    /**
     * Copies each field one-to-one, so the client gets the same defaults of a 10.0 timeout and
     * zero retries unless the caller overrides them.
     */
    private fun ContentModerationConfiguration.toClientConfiguration():
        LiteLLMChatCompletionClientConfiguration {
        return LiteLLMChatCompletionClientConfiguration(
            apiKey = apiKey,
            model = model,
            endpoint = endpoint,
            timeoutInterval = timeoutInterval,
            maxRetryCount = maxRetryCount
        )
    }

    /**
     * Only RequestFailed and Transport keep the client's detail text; InvalidResponse replaces it
     * with the fixed message.
     */
    private fun mapClientError(error: LiteLLMClientError): ContentModerationServiceError {
        return when (error) {
            is LiteLLMClientError.InvalidResponse -> ContentModerationServiceError.InvalidResponse
            is LiteLLMClientError.RequestFailed -> {
                ContentModerationServiceError.RequestFailed(error.detail)
            }
            is LiteLLMClientError.Transport -> {
                ContentModerationServiceError.Transport(error.detail)
            }
        }
    }
}
