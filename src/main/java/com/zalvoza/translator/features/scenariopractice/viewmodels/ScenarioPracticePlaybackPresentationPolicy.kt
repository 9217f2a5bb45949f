package com.zalvoza.translator.features.scenariopractice.viewmodels

/**
 * How a protected prompt playback treats follow reading; used by the detail view model.
 */
internal enum class ScenarioPracticePlaybackPresentationPolicy {
    SuppressFollowReading,
    PreserveFollowReadingResult
}
