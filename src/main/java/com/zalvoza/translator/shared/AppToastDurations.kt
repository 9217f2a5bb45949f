package com.zalvoza.translator.shared

/**
 * Values are nanoseconds, the unit durationNanoseconds expects.
 */
object AppToastDurations {
    // 1.5 seconds, in nanoseconds.
    const val Standard = 1_500_000_000L
}
