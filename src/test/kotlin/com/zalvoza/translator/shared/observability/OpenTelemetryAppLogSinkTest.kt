/*
 * Runs a loopback HTTP server that records the X-Token header and body of each request to
 * /v1/logs. It then checks that OpenTelemetryAppLogSink.make gives null for a disabled
 * configuration and otherwise exports with the configured headers. Only warnings, errors and Info
 * events named in RemoteLogPolicy are expected in the first request body.
 */
package com.zalvoza.translator.shared.observability

import com.sun.net.httpserver.HttpServer
import com.zalvoza.translator.app.RemoteLogConfiguration
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenTelemetryAppLogSinkTest {
    @Test
    fun exportsWarningsErrorsAndListedInfoOverOtlpHttp() {
        val bodies = LinkedBlockingQueue<Pair<String, String>>()
        // Port 0 takes a free port, which is read back to build the endpoint.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // ISO-8859-1 turns each byte into one char, so contains() can find ASCII text in a body
        // that need not be valid UTF-8.
        server.createContext("/v1/logs") { exchange ->
            bodies += exchange.requestHeaders.getFirst("X-Token") to String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            // -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val configuration = RemoteLogConfiguration(
                isEnabled = true,
                endpoint = "http://127.0.0.1:${server.address.port}/v1/logs",
                headers = mapOf("X-Token" to "t"),
                serviceName = RemoteLogConfiguration.DefaultServiceName,
                deploymentEnvironment = "test",
                resourceAttributes = emptyMap(),
            )
            assertNull(OpenTelemetryAppLogSink.make(configuration.copy(isEnabled = false)))
            val sink = OpenTelemetryAppLogSink.make(configuration, RemoteLogPolicy(infoEventNames = setOf("listed_info")))!!
            val logger = AppLogger(sink = sink)
            fun log(name: String, level: AppLogLevel) =
                logger.log(AppLogEvent(domain = AppLogDomain.App, level = level, name = name, message = "$name-body"))

            // Warnings and errors carry earlier events in their pre-context, so the filtered ones
            // come after them.
            log("warn_event", AppLogLevel.Warning)
            log("error_event", AppLogLevel.Error)
            log("debug_event", AppLogLevel.Debug)
            log("unlisted_info", AppLogLevel.Info)
            log("listed_info", AppLogLevel.Info)
            // Every expected record must be in the first request, received within the 10 s poll
            // after this flush.
            logger.flush()

            val (token, body) = bodies.poll(10, TimeUnit.SECONDS)!!
            assertEquals("t", token)
            listOf("listed_info-body", "warn_event-body", "error_event-body", "pre_context_json", "translator-android")
                .forEach { assertTrue(it, body.contains(it)) }
            // Debug and unlisted Info events must not appear at all, not even inside a
            // pre-context.
            listOf("debug_event-body", "unlisted_info-body").forEach { assertFalse(it, body.contains(it)) }
        } finally {
            server.stop(1)
        }
    }
}
