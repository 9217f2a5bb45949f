package com.zalvoza.translator.shared.observability

/**
 * How repeated occurrences of a throttled call site are collapsed.
 */
sealed class AppLogThrottle {
    /**
     * Every occurrence is emitted.
     */
    data object None : AppLogThrottle()

    /** Emit at most once per [intervalMillis]. */
    data class PerKey(
        val key: String,
        val intervalMillis: Long,
    ) : AppLogThrottle()

    /** Emit one event every [every] occurrences of the same key. */
    data class Sample(
        val key: String,
        val every: Int,
    ) : AppLogThrottle()

    /**
     * Collapses occurrences that share a key within a window of windowMillis.
     */
    data class Aggregate(
        val key: String,
        val windowMillis: Long,
    ) : AppLogThrottle()
}
