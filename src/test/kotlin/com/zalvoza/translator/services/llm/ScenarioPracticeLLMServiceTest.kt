/*
 * Tests ScenarioPracticeLLMService end to end through a StandInServer, and then against an
 * injected reply that is valid JSON but lacks the scenario's required fields. Both tests share one
 * vocabulary-book request for the word "coffee". JUnit recreates the request, and the server that
 * is stopped after each test, for every test.
 */
package com.zalvoza.translator.services.llm

import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMService
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMServiceError
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ScenarioPracticeLLMServiceTest {
    private val server = StandInServer.start(0)

    @After
    fun stopServer() = server.stop()

    private val request = ScenarioPracticeLLMRequest("coffee", "I love coffee", null, ScenarioPracticeLLMRequest.Source.VocabularyBook)

    @Test
    fun generatesTheScenarioThroughTheStandIn() = runBlocking {
        val service = ScenarioPracticeLLMService(
            AIServiceConfiguration.makeScenarioPracticeLLMConfiguration("test-key", "${server.url()}/llm")
        )

        val scenario = service.generate(request)

        // The expected title is "Practice: " followed by the requested word.
        assertEquals("Practice: coffee", scenario.title)
        // exerciseCount must agree with the size of the parsed exercise list.
        assertEquals(scenario.exercises.size, scenario.exerciseCount)
        // Every exercise must contain the word in both its original and its translated text.
        assertTrue(scenario.exercises.all { "coffee" in it.originalText && "coffee" in it.translatedText })
    }

    @Test
    fun failsOnScenarioJsonWithoutItsRequiredFields() = runBlocking {
        val service = ScenarioPracticeLLMService(
            AIServiceConfiguration.makeScenarioPracticeLLMConfiguration("test-key", "http://127.0.0.1:9"),
            object : LiteLLMHTTPClient {
                override suspend fun data(request: okhttp3.Request) =
                    LiteLLMHTTPResponse("""{"choices":[{"message":{"content":"{\"title\":\"x\"}"}}]}""".toByteArray(), 200)
            },
        )

        val error = runCatching { service.generate(request) }.exceptionOrNull()
        // The error detail is a fixed prefix followed by the raw content that failed to parse.
        assertEquals(ScenarioPracticeLLMServiceError.RequestFailed("情景练习生成结果解析失败: {\"title\":\"x\"}"), error)
    }
}
