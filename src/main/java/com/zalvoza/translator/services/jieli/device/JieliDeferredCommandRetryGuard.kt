/*
 * Deduplicates deferred device commands keyed by address, sequence number and payload. A request
 * is registered first, then completed with its result. While a request is pending, repeats are
 * reported as pending. After completion, repeats get the stored result until its retention runs
 * out, and then the key is accepted again.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseResult

/**
 * The default clock is monotonic nanoTime converted to milliseconds, so wall-clock changes do not
 * affect expiry.
 */
internal class JieliDeferredCommandRetryGuard(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val pendingRetentionMillis: Long = 10_000L,
    private val completedRetentionMillis: Long = 3_000L,
) {
    private val entries = mutableMapOf<JieliDeferredCommandRequestKey, Entry>()

    @Synchronized
    fun register(key: JieliDeferredCommandRequestKey): JieliDeferredCommandRetryRegistration {
        val now = nowMillis()
        // Expired entries are pruned before the lookup, so an old key counts as new. For example,
        // after registering at 0 and completing at 5000, a repeat at 7000 gets the stored result,
        // but one at 8000 is accepted.
        prune(now)
        return when (val entry = entries[key]) {
            is Entry.Pending -> JieliDeferredCommandRetryRegistration.DuplicatePending
            is Entry.Completed -> JieliDeferredCommandRetryRegistration.DuplicateCompleted(entry.result)
            null -> {
                entries[key] = Entry.Pending(timestampMillis = now)
                JieliDeferredCommandRetryRegistration.Accepted
            }
        }
    }

    @Synchronized
    fun complete(
        key: JieliDeferredCommandRequestKey,
        result: AppRecognitionDeviceResponseResult,
    ) {
        // Only a still-pending entry is upgraded; completing an unknown or already pruned key does
        // nothing, and the timestamp restarts at completion.
        if (entries[key] is Entry.Pending) {
            entries[key] = Entry.Completed(result = result, timestampMillis = nowMillis())
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    // Called only from register while the lock is held; an entry is dropped once its age reaches
    // the retention for its state.
    private fun prune(now: Long) {
        entries.entries.removeAll { (_, entry) ->
            val retentionMillis = when (entry) {
                is Entry.Pending -> pendingRetentionMillis
                is Entry.Completed -> completedRetentionMillis
            }
            now - entry.timestampMillis >= retentionMillis
        }
    }

    private sealed interface Entry {
        val timestampMillis: Long

        data class Pending(
            override val timestampMillis: Long,
        ) : Entry

        data class Completed(
            val result: AppRecognitionDeviceResponseResult,
            override val timestampMillis: Long,
        ) : Entry
    }
}
