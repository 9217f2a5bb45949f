/*
 * Holds one exercise audio load's phase, load duration, success flag and local cache use.
 */
package com.zalvoza.translator.features.scenariopractice.viewmodels

data class ScenarioPracticeExerciseAudioStatus(
    val phase: ScenarioPracticeExerciseAudioPhase = ScenarioPracticeExerciseAudioPhase.Idle,
    val loadDurationSeconds: Double? = null,
    val isSuccessful: Boolean? = null,
    val hadLocalCache: Boolean = false
) {
    companion object {
        /**
         * Shared all-default value: Idle phase, null duration and success, and no local cache.
         */
        val Empty = ScenarioPracticeExerciseAudioStatus()
    }
}
