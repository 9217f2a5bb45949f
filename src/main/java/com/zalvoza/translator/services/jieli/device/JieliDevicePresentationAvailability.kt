package com.zalvoza.translator.services.jieli.device

/** Where the current JieLi device setup flow stands. */
enum class JieliDevicePresentationAvailability {
    /**
     * Ordinal values follow declaration order, so reordering these changes them.
     */
    NeedsAction,
    Scanning,
    Connecting,
    Connected,
    Failed,
    Unavailable,
}
