/*
 * Names the four phases an exercise's audio load can be in.
 */
package com.zalvoza.translator.features.scenariopractice.viewmodels

enum class ScenarioPracticeExerciseAudioPhase {
    Idle,
    Loading,
    Ready,
    Failed
}
