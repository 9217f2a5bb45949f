package com.zalvoza.translator.shared.observability

/**
 * Reads wall-clock time on each access, and assignments are silently ignored.
 */
class SystemAppLogClock : AppLogClock {
    override var currentTimeMillis: Long
        get() = System.currentTimeMillis()
        set(_) = Unit
}
