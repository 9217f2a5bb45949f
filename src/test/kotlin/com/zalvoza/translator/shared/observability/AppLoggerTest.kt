/*
 * Checks AppLogger's throttles, aggregate summaries and pre-context, and ThrottledAppLogSink's
 * per-window summaries. Time is set by hand, so each outcome turns on an exact millisecond
 * boundary. RecordingSink keeps the emitted events in order, each with the pre-context that was
 * current while it was emitted.
 */
package com.zalvoza.translator.shared.observability

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLoggerTest {
    private class Clock(override var currentTimeMillis: Long = 0) : AppLogClock

    private class RecordingSink : AppLogSink {
        val events = mutableListOf<AppLogEvent>()
        val preContexts = mutableListOf<AppLogPreContextPayload?>()
        override fun emit(event: AppLogEvent) {
            events += event
            // Read inside emit: the third test finds it set for a warning, null for an info event,
            // and null again after log returns.
            preContexts += AppLogger.currentPreContextPayload()
        }
    }

    private fun event(name: String, level: AppLogLevel = AppLogLevel.Info, throttle: AppLogThrottle = AppLogThrottle.None) =
        AppLogEvent(domain = AppLogDomain.App, level = level, name = name, message = name, throttle = throttle)

    @Test
    fun perKeyAndSampleThrottlesLetErrorsThrough() {
        val clock = Clock()
        val sink = RecordingSink()
        val logger = AppLogger(sink = sink, clock = clock)
        val perKey = AppLogThrottle.PerKey(key = "k", intervalMillis = 1_000)

        logger.log(event("a", throttle = perKey))
        clock.currentTimeMillis = 999
        logger.log(event("b", throttle = perKey))
        logger.log(event("error", level = AppLogLevel.Error, throttle = perKey))
        clock.currentTimeMillis = 1_000
        // PerKey is 1000 ms from 'a' at 0. 'b' at 999 is dropped, the error at 999 passes, and 'c'
        // at 1000 passes. So the boundary is inclusive, and neither 'b' nor the error restarted
        // the interval.
        logger.log(event("c", throttle = perKey))
        (1..5).forEach { logger.log(event("s$it", throttle = AppLogThrottle.Sample(key = "s", every = 3))) }

        // Sample(every = 3) over five calls keeps s1 and s4.
        assertEquals(listOf("a", "error", "c", "s1", "s4"), sink.events.map { it.name })
    }

    @Test
    fun aggregateEmitsOneSummaryOnceItsWindowHasElapsed() {
        val clock = Clock(currentTimeMillis = 1_000)
        val sink = RecordingSink()
        val logger = AppLogger(sink = sink, clock = clock)
        val aggregate = AppLogThrottle.Aggregate(key = "agg", windowMillis = 500)

        repeat(3) { logger.log(event("tick", throttle = aggregate)) }
        // The window opened at 1000, so 1499 is 1 ms short and nothing goes out; the ticks
        // themselves never reach the sink.
        clock.currentTimeMillis = 1_499
        logger.flushAggregates()
        assertTrue(sink.events.isEmpty())

        clock.currentTimeMillis = 1_500
        logger.flushAggregates()
        // The repeated flush must add nothing, so each window gives one summary.
        logger.flushAggregates()

        val summary = sink.events.single()
        assertEquals("tick摘要", summary.name)
        assertTrue(summary.fields.flatMap { it.parts }.contains(AppLogField.Part("汇总数量", "3")))
    }

    @Test
    fun warningsCarryEarlierEventsIncludingSuppressedOnes() {
        val sink = RecordingSink()
        val logger = AppLogger(sink = sink, clock = Clock(), preContextStore = AppLogPreContextStore(capacity = 2))
        val perKey = AppLogThrottle.PerKey(key = "k", intervalMillis = 1_000)

        logger.log(event("first"))
        logger.log(event("shown", throttle = perKey))
        logger.log(event("suppressed", throttle = perKey))
        logger.log(event("warn", level = AppLogLevel.Warning))

        // Capacity 2 leaves 'shown' and 'suppressed' in the warning's pre-context. 'first' is
        // pushed out, the throttled event is kept though the sink never saw it, and the warning is
        // not in its own pre-context.
        assertEquals(listOf("first", "shown", "warn"), sink.events.map { it.name })
        assertNull(sink.preContexts[0])
        val preContext = sink.preContexts[2]!!
        assertEquals(2, preContext.count)
        assertFalse(preContext.truncated)
        assertTrue(preContext.json.contains("\"name\":\"suppressed\""))
        assertFalse(preContext.json.contains("\"name\":\"warn\""))
        assertFalse(preContext.json.contains("\"name\":\"first\""))
        assertNull(AppLogger.currentPreContextPayload())
    }

    @Test
    fun localThrottleSummarisesRepeatedScanSkipsPerWindow() {
        var now = 0L
        val sink = RecordingSink()
        val throttled = ThrottledAppLogSink(sinks = listOf(sink), nowMillis = { now })

        repeat(3) { throttled.emit(event("扫描跳过")) }
        throttled.emit(event("other"))
        now = 1_000
        throttled.emit(event("扫描跳过"))
        throttled.emit(event("扫描跳过"))
        throttled.flush()

        assertEquals(
            listOf("扫描跳过", "other", "扫描跳过本地截流摘要", "扫描跳过", "扫描跳过本地截流摘要"),
            sink.events.map { it.name },
        )
        // At 1000 the summary comes before the new window's first repeat and counts all 3 calls of
        // the old window, the passed one included; flush then summarises the held-back repeat.
        assertTrue(sink.events[2].fields.flatMap { it.parts }.contains(AppLogField.Part("local_throttle_count", "3")))
    }
}
