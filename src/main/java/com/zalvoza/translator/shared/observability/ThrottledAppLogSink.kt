/*
 * Forwards log events to every sink while collapsing bursts that share a throttle rule key. Under
 * a lock, emit either passes the event through, opens a window for the key, or counts and holds
 * the event while the window is still open. Once the window has passed, emit starts a fresh window
 * and sends a summary before the new event. Sink calls run outside the lock, and runCatching
 * swallows each sink's failure. A window closes only on the next event with the same key or on
 * flush.
 */
package com.zalvoza.translator.shared.observability

class ThrottledAppLogSink(
    private val sinks: List<AppLogSink>,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val throttlePolicy: LocalLogThrottlePolicy = DefaultLocalLogThrottlePolicy,
) : FlushableAppLogSink {
    override fun emit(event: AppLogEvent) {
        val now = nowMillis()
        val eventsToEmit = synchronized(lock) {
            val rule = throttleRuleFor(event)
            if (rule == null) {
                listOf(event)
            } else {
                val current = throttleStates[rule.key]
                if (current == null) {
                    throttleStates[rule.key] = LocalLogThrottleState(
                        rule = rule,
                        firstEventMillis = now,
                        lastEventMillis = now,
                        count = 1,
                        latestEvent = event,
                    )
                    listOf(event)
                } else if (now - current.windowStartMillis < rule.windowMillis) {
                    throttleStates[rule.key] = current.copy(
                        lastEventMillis = now,
                        count = current.count + 1,
                        latestEvent = event,
                    )
                    emptyList()
                } else {
                    throttleStates[rule.key] = LocalLogThrottleState(
                        rule = rule,
                        firstEventMillis = now,
                        lastEventMillis = now,
                        count = 1,
                        latestEvent = event,
                    )
                    buildList {
                        // A window holding one event produced no held-back output, so no summary
                        // is needed.
                        if (current.count > 1) {
                            add(current.summaryEvent())
                        }
                        add(event)
                    }
                }
            }
        }
        eventsToEmit.forEach(::fanOut)
    }

    override fun flush() {
        // Summaries are built under the lock, and all state is cleared, so the next event of any
        // key starts a fresh window.
        val eventsToEmit = synchronized(lock) {
            throttleStates.values
                .filter { state -> state.count > 1 }
                .map { state -> state.summaryEvent() }
                .also { throttleStates.clear() }
        }
        eventsToEmit.forEach(::fanOut)
        sinks
            .filterIsInstance<FlushableAppLogSink>()
            .forEach { sink ->
                runCatching { sink.flush() }
            }
    }

    private fun throttleRuleFor(event: AppLogEvent): LocalLogThrottleRule? =
        when {
            // Errors and events with an explicit throttle setting are never throttled locally.
            // Warnings are throttled only for the names listed below.
            event.throttle != AppLogThrottle.None || event.level == AppLogLevel.Error -> null
            event.level == AppLogLevel.Warning && event.name !in throttleableWarningEventNames -> null
            else -> throttlePolicy.ruleFor(event)
        }

    private fun fanOut(event: AppLogEvent) {
        sinks.forEach { sink ->
            runCatching { sink.emit(event) }
        }
    }

    private val throttleStates = mutableMapOf<String, LocalLogThrottleState>()

    private val lock = Any()

    private companion object {
        val throttleableWarningEventNames = setOf(
            "qiduoduo_ws_audio_before_started",
            "qiduoduo_ws_audio_frame_rejected",
            "qiduoduo_ws_audio_sequence_gap",
        )
    }
}
