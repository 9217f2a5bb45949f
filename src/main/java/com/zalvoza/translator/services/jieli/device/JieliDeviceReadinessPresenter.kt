package com.zalvoza.translator.services.jieli.device

/**
 * Up to 500 ms, polled every 50 ms, gives ten checks.
 */
internal const val JieliAudioRouteSettleAfterConnectionTimeoutMillis: Long = 500L
internal const val JieliAudioRouteSettleAfterConnectionPollMillis: Long = 50L
/**
 * Two seconds in nanoseconds.
 */
internal const val JieliConnectionSuccessToastDurationNanoseconds = 2_000_000_000L
