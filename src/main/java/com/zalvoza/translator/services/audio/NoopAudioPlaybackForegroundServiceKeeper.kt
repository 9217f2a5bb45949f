/*
 * Keeper that does nothing: every acquire returns the same shared no-op lease object.
 */
package com.zalvoza.translator.services.audio

object NoopAudioPlaybackForegroundServiceKeeper : AudioPlaybackForegroundServiceKeeping {
    override fun acquire(): AudioPlaybackForegroundServiceLease = NoopAudioPlaybackForegroundServiceLease
}
