/*
 * Single-method sink for gate log lines, each tagged with an optional playback ID.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

internal interface ScenarioPracticePlaybackGateLogging {
    fun info(eventName: String, message: String, playbackID: String?)
}
