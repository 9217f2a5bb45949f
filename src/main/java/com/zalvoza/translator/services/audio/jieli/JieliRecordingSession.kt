/*
 * Recording session lifecycle: start and stop, each with a suspending wait, then cleanup.
 */
package com.zalvoza.translator.services.audio.jieli

interface JieliRecordingSession {
    fun start()
    suspend fun awaitStarted()
    fun stop()
    suspend fun awaitStopped()
    fun cleanup()
}
