/*
 * Stages of one follow-reading round, from waiting to result animation.
 */
package com.zalvoza.translator.features.scenariopractice.session

enum class ScenarioPracticeFollowReadingPhase {
    Idle,
    Listening,
    Animating,
}
