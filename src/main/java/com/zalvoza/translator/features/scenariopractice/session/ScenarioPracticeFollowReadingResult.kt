/*
 * Pass or fail outcome of scoring one follow-reading transcript.
 */
package com.zalvoza.translator.features.scenariopractice.session

enum class ScenarioPracticeFollowReadingResult {
    Success,
    Failure,
}
