/*
 * Keeps a lock-guarded rolling window of summarized log events and exports the events that came
 * before a given event as JSON pre-context. record numbers each event, appends its summary and
 * evicts the oldest entries past capacity. preContext and currentPreContext read the same deque
 * under the same lock, so a breadcrumb only sees predecessors that are still retained.
 */
package com.zalvoza.translator.shared.observability

import com.google.gson.Gson
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AppLogPreContextStore(
    private val capacity: Int = 30,
    private val maxBreadcrumbs: Int = 30,
) {
    private val lock = ReentrantLock()
    private val breadcrumbs = ArrayDeque<AppLogPreContextSummary>()
    /**
     * Incremented before use, so the first event gets id 1 and ids strictly increase in deque
     * order.
     */
    private var nextSequenceId: Long = 0

    fun record(event: AppLogEvent, eventTimeMillis: Long): AppLogPreContextBreadcrumb {
        lock.withLock {
            nextSequenceId += 1
            val summary = AppLogPreContextSummary(
                sequenceId = nextSequenceId,
                eventTimeMillis = eventTimeMillis,
                domain = event.domain.tag,
                level = event.level.name.lowercase(Locale.US),
                name = event.name,
                message = event.message,
                fields = event.fields.flatMap { it.parts }.map {
                    AppLogPreContextField(key = it.key, value = it.value)
                },
            )
            breadcrumbs.addLast(summary)
            // A capacity below 1 acts as 1. With capacity 30, the 31st record evicts the summary
            // with the lowest id.
            while (breadcrumbs.size > capacity.coerceAtLeast(1)) {
                breadcrumbs.removeFirst()
            }
            return AppLogPreContextBreadcrumb(
                sequenceId = summary.sequenceId,
                eventTimeMillis = summary.eventTimeMillis,
                event = event,
                summary = summary,
            )
        }
    }

    fun preContext(forBreadcrumb: AppLogPreContextBreadcrumb): AppLogPreContextPayload =
        lock.withLock {
            val normalizedCapacity = capacity.coerceAtLeast(1)
            // Matching by id leaves out the breadcrumb itself and anything recorded after it.
            val precedingBreadcrumbs = breadcrumbs.filter { it.sequenceId < forBreadcrumb.summary.sequenceId }
            val exported = precedingBreadcrumbs.takeLast(maxBreadcrumbs.coerceAtLeast(1))
            AppLogPreContextPayload(
                json = encode(exported),
                count = exported.size,
                truncated = precedingBreadcrumbs.size > exported.size,
                windowSize = normalizedCapacity,
            )
        }

    /**
     * Works like preContext but over every retained summary, including the newest.
     */
    fun currentPreContext(): AppLogPreContextPayload = lock.withLock {
        val normalizedCapacity = capacity.coerceAtLeast(1)
        val exported = breadcrumbs.takeLast(maxBreadcrumbs.coerceAtLeast(1))
        AppLogPreContextPayload(
            json = encode(exported),
            count = exported.size,
            truncated = breadcrumbs.size > exported.size,
            windowSize = normalizedCapacity,
        )
    }

    private fun encode(breadcrumbs: List<AppLogPreContextSummary>): String =
        Gson().toJson(breadcrumbs.map { it.jsonObject() })
}
