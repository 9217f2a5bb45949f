/*
 * Runs each logged event through its throttle rule under one lock, then hands whatever passes to
 * the configured sink outside that lock. Warning and Error events that pass are paired with a
 * pre-context payload taken from the store before the event itself is recorded, so the payload
 * covers only earlier events. The sink reads that payload through a thread-local while it handles
 * the event. Aggregate-throttled events are never emitted by log: they build up counts until
 * flushAggregates is called and a window has elapsed. Only Error events skip throttling entirely.
 */
package com.zalvoza.translator.shared.observability

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AppLogger(
    private var sink: AppLogSink = AndroidAppLogSink(),
    private val clock: AppLogClock = SystemAppLogClock(),
    private val preContextStore: AppLogPreContextStore = AppLogPreContextStore(),
) {
    companion object {
        val shared = AppLogger()
        /**
         * Shared across all logger instances and set only for the duration of a sink call inside
         * emit.
         */
        private val preContextPayload = ThreadLocal<AppLogPreContextPayload?>()

        /**
         * Returns non-null only when called on the thread that is inside emit, which makes it
         * usable from a sink's emit.
         */
        fun currentPreContextPayload(): AppLogPreContextPayload? = preContextPayload.get()
    }

    private val lock = ReentrantLock()
    /**
     * Holds the time of the last event let through for each PerKey key; events that are dropped do
     * not update it.
     */
    private val lastEmissionByKey = mutableMapOf<String, Long>()
    private val sampleCountByKey = mutableMapOf<String, Int>()
    /**
     * Holds one pending window per Aggregate key, removed once flushAggregates emits it.
     */
    private val aggregatesByKey = mutableMapOf<String, AggregateState>()
    private var context = AppLogContextSnapshot()

    fun log(event: AppLogEvent) {
        val emission: AppLogEvent?
        val preContext: AppLogPreContextPayload?
        val activeSink: AppLogSink
        // State is read and updated under the lock, but sinks are called after it is released so a
        // slow sink does not block other threads that are logging.
        lock.withLock {
            emission = emissionLocked(event)
            preContext = if (emission?.level?.shouldAttachPreContext == true) {
                preContextStore.currentPreContext()
            } else {
                null
            }
            // Every event is recorded, including ones the throttle drops, so later pre-context
            // still reflects suppressed events.
            preContextStore.record(event, clock.currentTimeMillis)
            // Takes the sink under the lock so a concurrent configure cannot switch sinks partway
            // through this call.
            activeSink = sink
        }
        emission?.let { emittedEvent ->
            if (emittedEvent.level.shouldAttachPreContext && preContext != null) {
                emit(emittedEvent, activeSink, preContext)
            } else {
                activeSink.emit(emittedEvent)
            }
        }
    }

    fun flushAggregates() {
        val summaries: List<Pair<AppLogEvent, AppLogPreContextPayload?>>
        val activeSink: AppLogSink
        lock.withLock {
            val now = clock.currentTimeMillis
            // A window is due once now - start >= windowMillis; with a start of 1000 and a window
            // of 5000 it becomes due at 6000.
            val dueKeys = aggregatesByKey.filterValues { state ->
                now - state.windowStartMillis >= state.windowMillis
            }.keys.toList()
            activeSink = sink
            summaries = dueKeys.mapNotNull { key ->
                val state = aggregatesByKey.remove(key) ?: return@mapNotNull null
                // The state has already been removed, so an aggregate that yields no summary is
                // discarded.
                val summary = state.summaryEvent() ?: return@mapNotNull null
                val preContext = if (summary.level.shouldAttachPreContext) {
                    preContextStore.currentPreContext()
                } else {
                    null
                }
                preContextStore.record(summary, now)
                summary to preContext
            }
        }
        summaries.forEach { (event, preContext) ->
            if (event.level.shouldAttachPreContext && preContext != null) {
                emit(event, activeSink, preContext)
            } else {
                activeSink.emit(event)
            }
        }
    }

    fun configure(sink: AppLogSink) {
        lock.withLock {
            this.sink = sink
        }
    }

    fun updateContext(deviceSerialNumber: String?) {
        lock.withLock {
            context = AppLogContextSnapshot(deviceSerialNumber = deviceSerialNumber)
        }
    }

    fun contextSnapshot(): AppLogContextSnapshot {
        return lock.withLock {
            context
        }
    }

    fun flush() {
        // Sinks that are not FlushableAppLogSink make flush a no-op.
        val activeSink = lock.withLock {
            sink
        }
        (activeSink as? FlushableAppLogSink)?.flush()
    }

    private fun emissionLocked(event: AppLogEvent): AppLogEvent? {
        // Errors return before any throttle counter, timestamp or aggregate is touched.
        if (event.level == AppLogLevel.Error) {
            return event
        }

        return when (val throttle = event.throttle) {
            AppLogThrottle.None -> event
            is AppLogThrottle.PerKey -> {
                val now = clock.currentTimeMillis
                val lastEmission = lastEmissionByKey[throttle.key]
                // With an interval of 1000 and a last emission at 500, an event at 1200 is dropped
                // and one at 1500 passes and resets the timestamp.
                if (lastEmission != null && now - lastEmission < throttle.intervalMillis) {
                    null
                } else {
                    lastEmissionByKey[throttle.key] = now
                    event
                }
            }
            is AppLogThrottle.Sample -> {
                // Lets through the first of every `every` events for this key.
                val every = throttle.every.coerceAtLeast(1)
                // With every = 3, counts 1, 4 and 7 pass; every <= 1 lets all events through.
                val nextCount = (sampleCountByKey[throttle.key] ?: 0) + 1
                sampleCountByKey[throttle.key] = nextCount
                if (every == 1 || nextCount % every == 1) {
                    event
                } else {
                    null
                }
            }
            is AppLogThrottle.Aggregate -> {
                val now = clock.currentTimeMillis
                val existing = aggregatesByKey[throttle.key]
                // The window starts at the first event and later events do not extend it; only the
                // count and latestFields change.
                if (existing == null) {
                    aggregatesByKey[throttle.key] = AggregateState(
                        source = event,
                        count = 1,
                        windowMillis = throttle.windowMillis,
                        windowStartMillis = now,
                        latestFields = event.fields,
                    )
                } else {
                    aggregatesByKey[throttle.key] = existing.copy(
                        count = existing.count + 1,
                        latestFields = event.fields,
                    )
                }
                null
            }
        }
    }

    // Exposes the pre-context to the sink through a thread-local while it handles the event.
    private fun emit(
        event: AppLogEvent,
        sink: AppLogSink,
        preContext: AppLogPreContextPayload,
    ) {
        val previous = preContextPayload.get()
        preContextPayload.set(preContext)
        sink.emit(event)
        // Restoring the previous payload keeps an outer emit's payload intact if emits nest on one
        // thread, and remove leaves nothing behind on pooled threads.
        if (previous == null) {
            preContextPayload.remove()
        } else {
            preContextPayload.set(previous)
        }
    }
}
