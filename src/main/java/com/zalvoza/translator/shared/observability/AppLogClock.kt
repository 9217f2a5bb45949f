/*
 * Contract for a Long time value that implementations must expose for both reading and writing.
 */
package com.zalvoza.translator.shared.observability

interface AppLogClock {
    var currentTimeMillis: Long
}
