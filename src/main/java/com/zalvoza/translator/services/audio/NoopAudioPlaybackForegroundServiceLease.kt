/*
 * Lease whose release does nothing, so calling it any number of times has no effect.
 */
package com.zalvoza.translator.services.audio

object NoopAudioPlaybackForegroundServiceLease : AudioPlaybackForegroundServiceLease {
    override fun release() = Unit
}
