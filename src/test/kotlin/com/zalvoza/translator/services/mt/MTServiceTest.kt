/*
 * Tests MTService end to end through a StandInServer and over an injected client. The injected
 * client asserts the bearer header on every attempt, records each request body, and plays a 503, a
 * success and a 400 in order. The recorded bodies show how a request maps to translation_options
 * and how many HTTP attempts each call made.
 */
package com.zalvoza.translator.services.mt

import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MTServiceTest {
    private val server = StandInServer.start(0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun translatesThroughTheStandIn() = runBlocking {
        val service = MTService(MTConfiguration("test-key", "qwen-mt-flash", "${server.url()}/mt/chat/completions"))

        // No source language is given, and the target is "zh".
        val translation = service.translate(MTRequest("m1", "I love coffee", null, "zh"))

        assertEquals("m1", translation.id)
        assertEquals("我爱咖啡", translation.translatedText)
        // The token count comes from the usage block of the server's reply.
        assertEquals(6, translation.usage?.totalTokens)
    }

    @Test
    fun mapsTheRequestAndRetriesServerErrorsButNotRejections() = runBlocking {
        val bodies = mutableListOf<String>()
        val replies = ArrayDeque(
            listOf(
                MTHTTPResponse("""{"error":{"message":"busy"}}""".toByteArray(), 503),
                MTHTTPResponse("""{"choices":[{"message":{"content":"你好"}}]}""".toByteArray(), 200),
                MTHTTPResponse("""{"error":{"message":"bad language"}}""".toByteArray(), 400),
            )
        )
        val client = object : MTHTTPClient {
            // Runs once per HTTP attempt, so bodies.size counts attempts, retries included.
            override suspend fun data(request: okhttp3.Request): MTHTTPResponse {
                assertEquals("Bearer test-key", request.header("Authorization"))
                bodies += Buffer().also { request.body!!.writeTo(it) }.readUtf8()
                return replies.removeFirst()
            }
        }
        val service = MTService(MTConfiguration("test-key", "qwen-mt-flash", "http://127.0.0.1:9/mt"), client)

        assertEquals("你好", service.translate(MTRequest("m2", "hello", null, "zh")).translatedText)
        // Two bodies show the 503 was retried once before the success.
        assertEquals(2, bodies.size)
        // A null source language is sent as "auto".
        assertTrue(bodies[0], bodies[0].contains(""""translation_options":{"source_lang":"auto","target_lang":"zh"}"""))
        try {
            // The 400 reply must not be retried.
            service.translate(MTRequest("m3", "hello", "en", "xx"))
            fail("a 400 must fail")
        } catch (error: MTServiceError.RequestFailed) {
            // RequestFailed carries the HTTP status and the body's error.message.
            assertEquals(MTServiceError.RequestFailed(400, "bad language"), error)
        }
        // The count rises by one, not two, which confirms there was no retry after the rejection.
        assertEquals(3, bodies.size)
    }
}
