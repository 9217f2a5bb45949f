/*
 * Defines the contract for driving a correction session. Callers observe its state and error
 * strings through flows. Commands start or stop recognition, delete segments or history, and
 * control audio playback.
 */
package com.zalvoza.translator.features.expression.correction.session

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface CorrectionSessionCoordinating {
    val state: StateFlow<CorrectionSessionState>
    val errorMessageFlow: SharedFlow<String>
    val isRunning: Boolean

    suspend fun startRecognition()
    fun stopRecognition()
    fun cancel()
    suspend fun deleteSegment(id: String): Boolean
    suspend fun deleteAllHistory(): Boolean
    fun isPlaybackAvailable(): Boolean
    fun playAudio(forItemID: String)
    fun stopPlayback()
    fun dismissInactivityNotice()
}
