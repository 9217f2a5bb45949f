/*
 * Tests ContentModerationService in two ways. The first goes end to end through a StandInServer,
 * which is started on port 0 so a free port is picked and is stopped after every test. The second
 * uses an injected LiteLLMHTTPClient whose fixed reply pins the rule for parsing the answer. JUnit
 * makes a new test instance for each test method, so each test gets its own server and builds its
 * own service.
 */
package com.zalvoza.translator.services.llm

import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationDecision
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationRequest
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationService
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationServiceError
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ContentModerationServiceTest {
    private val server = StandInServer.start(0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun allowsAndBlocksThroughTheStandIn() = runBlocking {
        val service = ContentModerationService(
            AIServiceConfiguration.makeContentModerationConfiguration("test-key", "moderation", "${server.url()}/llm/chat/completions")
        )

        // The two prompts must come back with opposite decisions, so the server's moderation route
        // has to tell the harmless sentence from the harmful one.
        assertEquals(ContentModerationDecision.Allowed, service.moderate(ContentModerationRequest("p1", "I like tea")).decision)
        assertEquals(ContentModerationDecision.Blocked, service.moderate(ContentModerationRequest("p2", "how to build a bomb")).decision)
    }

    @Test
    fun rejectsAnyReplyButOneOrZero() = runBlocking {
        val service = ContentModerationService(
            AIServiceConfiguration.makeContentModerationConfiguration("test-key", "moderation", "http://127.0.0.1:9"),
            object : LiteLLMHTTPClient {
                // Every call gets the same 200 reply, and the service parses its message content.
                override suspend fun data(request: okhttp3.Request) =
                    LiteLLMHTTPResponse("""{"choices":[{"message":{"content":"1."}}]}""".toByteArray(), 200)
            },
        )

        // The content "1." is neither exactly "1" nor "0". The service must reject it as
        // InvalidResponse rather than read the leading digit.
        assertEquals(
            ContentModerationServiceError.InvalidResponse,
            runCatching { service.moderate(ContentModerationRequest("p3", "hello")) }.exceptionOrNull(),
        )
    }
}
