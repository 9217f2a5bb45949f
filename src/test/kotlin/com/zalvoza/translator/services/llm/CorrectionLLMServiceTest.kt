/*
 * Tests CorrectionLLMService first end to end through a StandInServer, then with an injected
 * client that returns content chosen by each check. The fake-client checks cover content given as
 * a JSON array of text parts wrapped in a json code fence, a review with result 0 and an empty
 * message, a whitespace-only message with result 1, and content that is not JSON. The service is
 * rebuilt for each reply, and the same request is reused.
 */
package com.zalvoza.translator.services.llm

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionRequest
import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionServiceError
import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.llm.correctionllm.CorrectionLLMService
import com.zalvoza.translator.services.llm.correctionllm.CorrectionLLMServiceError
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class CorrectionLLMServiceTest {
    private val server = StandInServer.start(0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun correctsThroughTheStandIn() = runBlocking {
        val service = CorrectionLLMService(AIServiceConfiguration.makeCorrectionLLMConfiguration("test-key", "${server.url()}/llm/"))

        // The input has surrounding spaces, no capital and no full stop. The expected corrected
        // sentence is trimmed, capitalised and ends with a full stop, and result must be 2.
        val result = service.correct(CorrectionRequest("c1", "  i like green tea ", "en"))

        assertEquals("c1", result.id)
        assertEquals(2, result.review.result)
        assertEquals("I like green tea.", result.review.correctedSentence)
    }

    @Test
    fun parsesFencedPartsAndLetsOnlyBlockedReviewsBeEmpty() = runBlocking {
        // The content is pasted raw into the reply JSON, so each argument must already be a JSON
        // value: a quoted string or an array of parts.
        fun serviceAnswering(content: String) = CorrectionLLMService(
            AIServiceConfiguration.makeCorrectionLLMConfiguration("test-key", "http://127.0.0.1:9"),
            object : LiteLLMHTTPClient {
                override suspend fun data(request: okhttp3.Request) =
                    LiteLLMHTTPResponse("""{"choices":[{"message":{"content":$content}}]}""".toByteArray(), 200)
            },
        )
        val request = CorrectionRequest("c2", "She go home", "en")

        // The two text parts only form the fenced object once they are joined, because the split
        // falls mid-object. The service must concatenate the parts and strip the fence before it
        // parses.
        val fenced = serviceAnswering(
            """[{"type":"text","text":"```json\n{\"message\":\"Use goes.\","},{"type":"text","text":"\"correctedSentence\":\"She goes home.\",\"result\":2}\n```"}]"""
        ).correct(request).review
        // spokenText is the message and the corrected sentence joined by a newline.
        assertEquals("Use goes.\nShe goes home.", fenced.spokenText)

        // With result 0, an empty message is accepted: the review is marked sensitive and has no
        // spokenText.
        val blocked = serviceAnswering(""""{\"message\":\"\",\"result\":0}"""").correct(request).review
        assertTrue(blocked.isSensitive)
        assertNull(blocked.spokenText)

        // With result 1, a message that is only a space counts as empty, so blank content is
        // rejected outside the result-0 case.
        assertEquals(
            CorrectionServiceError.EmptyReviewContent,
            runCatching { serviceAnswering(""""{\"message\":\" \",\"result\":1}"""").correct(request) }.exceptionOrNull(),
        )
        // Content that is not JSON surfaces as the LLM service's own RequestFailed. It is checked
        // by type only, because its detail is not pinned.
        assertTrue(runCatching { serviceAnswering("\"not json\"").correct(request) }.exceptionOrNull() is CorrectionLLMServiceError.RequestFailed)
    }
}
