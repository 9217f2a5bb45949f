/*
 * Outcome of a stop request: not active, stopped, timed out or failed.
 */
package com.zalvoza.translator.services.audio.jieli

internal enum class JieliRecordingStopResult {
    NotActive,
    Stopped,
    TimedOut,
    Failed
}
