/*
 * Recording handle driven by RecordingChannel, with suspending start and stop followed by release.
 */
package com.zalvoza.translator.services.audio.core

interface RecordingChannelLease {
    suspend fun start()
    suspend fun stop()
    fun release()
}
