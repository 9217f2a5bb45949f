/*
 * Checks the retry rule of LiteLLMChatCompletionClient with an injected HTTP client that plays
 * scripted replies from a queue, one per attempt, and counts the calls. The first complete() sees
 * a transport IOException and then a success. The second sees an HTTP 500, which must fail at
 * once.
 */
package com.zalvoza.translator.services.llm

import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClient
import com.zalvoza.translator.services.llm.shared.LiteLLMChatCompletionClientConfiguration
import com.zalvoza.translator.services.llm.shared.LiteLLMChatMessage
import com.zalvoza.translator.services.llm.shared.LiteLLMClientError
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPResponse
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteLLMChatCompletionClientTest {
    @Test
    fun retriesTransportFailuresButNotRejectedRequests() = runBlocking {
        var calls = 0
        // The replies are lambdas so the first one can throw when it is invoked rather than when
        // the list is built. removeFirst() consumes them strictly in order.
        val replies = ArrayDeque<() -> LiteLLMHTTPResponse>(
            listOf(
                { throw IOException("connection reset") },
                { LiteLLMHTTPResponse("""{"choices":[{"message":{"content":"ok"}}]}""".toByteArray(), 200) },
                { LiteLLMHTTPResponse("""{"error":{"message":"quota"}}""".toByteArray(), 500) },
            )
        )
        val client = LiteLLMChatCompletionClient(
            LiteLLMChatCompletionClientConfiguration("test-key", "model", "http://127.0.0.1:9/chat/completions"),
            operationName = "测试",
            httpClient = object : LiteLLMHTTPClient {
                override suspend fun data(request: okhttp3.Request): LiteLLMHTTPResponse {
                    calls++
                    return replies.removeFirst()()
                }
            },
        )
        val messages = listOf(LiteLLMChatMessage("user", "hi"))

        // Succeeds only because the IOException from the first attempt was retried.
        assertEquals("ok", client.complete(messages))
        assertEquals(
            LiteLLMClientError.RequestFailed("测试请求失败（HTTP 500）: quota"),
            runCatching { client.complete(messages) }.exceptionOrNull(),
        )
        // Two attempts for the first call plus one for the second. A retry of the 500 would call
        // removeFirst() on the empty queue and throw NoSuchElementException instead.
        assertEquals(3, calls)
    }
}
