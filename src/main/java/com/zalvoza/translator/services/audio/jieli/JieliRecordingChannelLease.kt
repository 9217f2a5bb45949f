/*
 * Bundles a recording session with its decoder and frees both once. The atomic flag turns repeated
 * or concurrent release calls into no-ops, and a cleanup failure never blocks onRelease.
 */
package com.zalvoza.translator.services.audio.jieli

import java.util.concurrent.atomic.AtomicBoolean

class JieliRecordingChannelLease(
    val recordingSession: JieliRecordingSession,
    private val decoder: JieliOpusDecoding,
    private val onRelease: (JieliRecordingChannelLease) -> Unit = {},
) {
    private val released = AtomicBoolean(false)

    fun release() {
        if (!released.compareAndSet(false, true)) return
        runCatching { recordingSession.cleanup() }
        runCatching { decoder.release() }
        onRelease(this)
    }
}
