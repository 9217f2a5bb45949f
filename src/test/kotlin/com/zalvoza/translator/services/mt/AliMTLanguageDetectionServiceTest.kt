/*
 * Tests AliMTLanguageDetectionService in three ways. It goes end to end through a StandInServer,
 * it signs requests and is checked against the published RPC signing example, and it runs over an
 * injected client that returns scripted bodies. The signing test fixes the instant and the nonce,
 * then parses the form body back and recomputes the signature over the other fields. The retry
 * test returns HTTP 200 every time and signals errors only through the body's Code field.
 */
package com.zalvoza.translator.services.mt

import java.time.Instant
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
class AliMTLanguageDetectionServiceTest {
    private val server = StandInServer.start(0)

    @After
    fun stopServer() = server.stop()

    /**
     * Defaults to the server's /alimt route. The retry test passes an unused loopback URL because
     * its injected client answers instead.
     */
    private fun configuration(endpoint: String = "${server.url()}/alimt") =
        AliMTLanguageDetectionConfiguration("test-id", "test-secret", endpoint)

    @Test
    fun detectsThroughTheStandInAndReportsItsErrorCode() = runBlocking {
        val service = AliMTLanguageDetectionService(configuration())

        assertEquals(AliMTLanguageDetection("d1", "zh"), service.detectLanguage(AliMTLanguageDetectionRequest("d1", "今天天气很好")))
        try {
            // A single space is sent. The server answers 400, and that must surface as
            // RequestFailed with the status in code and the server message in detail. fail() only
            // runs if no error is thrown, and its AssertionError is not caught below.
            service.detectLanguage(AliMTLanguageDetectionRequest("d2", " "))
            fail("blank text must be rejected")
        } catch (error: AliMTLanguageDetectionServiceError.RequestFailed) {
            assertEquals(400, error.code)
            assertEquals("SourceText is empty", error.detail)
        }
    }

    @Test
    fun signsLikeTheRpcSpecification() {
        // The worked example of Alibaba Cloud's RPC signature documentation.
        val parameters = mapOf(
            "AccessKeyId" to "testid",
            "Action" to "DescribeRegions",
            "Format" to "XML",
            "SignatureMethod" to "HMAC-SHA1",
            "SignatureNonce" to "3ee8c1b8-83d3-44af-a94f-4e0ad82fd6cf",
            "SignatureVersion" to "1.0",
            "Timestamp" to "2016-02-23T12:46:24Z",
            "Version" to "2014-05-26",
        )
        assertEquals("OLcrmsQ3IzkiKvdnVGbjM+kS0oT=", AliMTRPCSigner.signature("GET", parameters, "testsecret"))

        // A fixed instant and nonce make the form body deterministic, so it can be compared field
        // by field.
        val service = AliMTLanguageDetectionService(
            configuration(),
            instantProvider = { Instant.parse("2024-05-01T08:00:00.750Z") },
            nonceProvider = { "nonce-1" },
        )
        val body = Buffer().also { service.makeURLRequest(AliMTLanguageDetectionRequest("d3", "hi there")).body!!.writeTo(it) }.readUtf8()
        // Only the values are URL-decoded, because the form keys are plain ASCII names.
        val form = body.split("&").associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // Spaces must be encoded as %20 rather than +, and the .750 fraction of the instant is
        // dropped from the Timestamp, with its colons encoded as %3A.
        assertTrue(body, body.contains("SourceText=hi%20there") && body.contains("Timestamp=2024-05-01T08%3A00%3A00Z"))
        // Recomputing over every field except Signature, with POST and the configured secret, must
        // reproduce the sent Signature. This shows that the signature covers all the other form
        // fields.
        assertEquals(AliMTRPCSigner.signature("POST", form - "Signature", "test-secret"), form["Signature"])
    }

    @Test
    fun retriesThrottlingCodesButNotOtherServiceCodes() = runBlocking {
        val replies = ArrayDeque(
            listOf(
                MTHTTPResponse("""{"Code":"Throttling.User","Message":"slow down"}""".toByteArray(), 200),
                MTHTTPResponse("""{"DetectedLanguage":"en"}""".toByteArray(), 200),
                MTHTTPResponse("""{"Code":"InvalidAccessKeyId.NotFound","Message":"no such key"}""".toByteArray(), 200),
            )
        )
        val service = AliMTLanguageDetectionService(configuration("http://127.0.0.1:9/alimt"), object : AliMTLanguageDetectionHTTPClient {
            override suspend fun data(request: okhttp3.Request) = replies.removeFirst()
        })

        // The Throttling.User body is retried, and the second reply supplies "en".
        assertEquals("en", service.detectLanguage(AliMTLanguageDetectionRequest("d4", "hello")).detectedLanguage)
        try {
            service.detectLanguage(AliMTLanguageDetectionRequest("d5", "hello"))
            fail("an unknown key must fail")
        } catch (error: AliMTLanguageDetectionServiceError.Service) {
            assertEquals(AliMTLanguageDetectionServiceError.Service("InvalidAccessKeyId.NotFound", "no such key"), error)
        }
        // An empty queue proves exactly three requests were made. Retrying the last code would
        // have called removeFirst() on an empty queue.
        assertTrue(replies.isEmpty())
    }
}
