/*
 * Contract for a follow-reading session: callers set the exercise, start or stop recognition,
 * watch state and collect finished-result events. The completion flow defaults to empty, so
 * implementers that never emit it need not override it.
 */
package com.zalvoza.translator.features.scenariopractice.session

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

interface ScenarioPracticeFollowReadingSessionCoordinating {
    val state: StateFlow<ScenarioPracticeFollowReadingState>
    val resultPresentationCompletions: Flow<ScenarioPracticeFollowReadingResultPresentationCompletion>
        get() = emptyFlow()

    fun updateCurrentExercise(exercise: ScenarioPracticeExercise?)
    suspend fun startRecognition()
    fun stopRecognition()
    fun resetTransientExitState()
    fun interruptCurrentRoundForPlayback()
    fun close()
}
