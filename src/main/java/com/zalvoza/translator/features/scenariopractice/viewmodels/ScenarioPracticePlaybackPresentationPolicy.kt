package com.zalvoza.translator.features.scenariopractice.viewmodels

/**
 * Private, so it is usable only within this file.
 */
private enum class ScenarioPracticePlaybackPresentationPolicy {
    SuppressFollowReading,
    PreserveFollowReadingResult
}
