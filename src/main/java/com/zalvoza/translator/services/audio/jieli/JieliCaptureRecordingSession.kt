/*
 * Contract for one capture recording: call start then awaitStarted, and stop then awaitStopped. By
 * default, status reports that the SDK is not recording together with the physical state, and
 * invalidate simply calls cleanup.
 */
package com.zalvoza.translator.services.audio.jieli

internal interface JieliCaptureRecordingSession {
    val physicalState: JieliPhysicalRecordingState
        get() = JieliPhysicalRecordingState.Unknown
    val status: JieliRecordingStatus
        get() = JieliRecordingStatus(
            sdkReportsRecording = false,
            deviceState = physicalState
        )

    fun start()
    suspend fun awaitStarted()
    fun stop()
    suspend fun awaitStopped()
    fun invalidate() = cleanup()
    fun cleanup()
}
