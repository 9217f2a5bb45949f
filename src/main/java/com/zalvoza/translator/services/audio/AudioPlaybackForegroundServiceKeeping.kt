/*
 * Contract for obtaining an AudioPlaybackForegroundServiceLease by calling acquire.
 */
package com.zalvoza.translator.services.audio

interface AudioPlaybackForegroundServiceKeeping {
    fun acquire(): AudioPlaybackForegroundServiceLease
}
