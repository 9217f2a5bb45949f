/*
 * Audio source contract: suspending start and stop, with recording state held in a StateFlow and
 * frames and errors broadcast as SharedFlows.
 */
package com.zalvoza.translator.services.audio.core

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AudioInputProvider {
    val recordingState: StateFlow<AudioInputState>
    val audioFrames: SharedFlow<AudioInputFrame>
    val audioErrors: SharedFlow<AudioInputError>

    suspend fun startRecording()
    suspend fun stopRecording()
}
