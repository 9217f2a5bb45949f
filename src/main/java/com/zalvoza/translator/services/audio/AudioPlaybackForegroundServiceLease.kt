/*
 * A lease obtained from acquire, which release gives back.
 */
package com.zalvoza.translator.services.audio

interface AudioPlaybackForegroundServiceLease {
    fun release()
}
