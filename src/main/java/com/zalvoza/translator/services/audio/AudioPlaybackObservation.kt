/*
 * Handle for an observer registration; cancel stops further delivery of events.
 */
package com.zalvoza.translator.services.audio

interface AudioPlaybackObservation {
    fun cancel()
}
