/*
 * Emitted once a round's result animation ends, naming exercise, round and result.
 */
package com.zalvoza.translator.features.scenariopractice.session

data class ScenarioPracticeFollowReadingResultPresentationCompletion(
    val exerciseID: String,
    val roundID: String,
    val result: ScenarioPracticeFollowReadingResult,
)
