/*
 * Contract for a gate that closes when a playback ID begins and reopens when that ID finishes or
 * on forced restore.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

interface ScenarioPracticePlaybackOpusGating {
    fun beginPlayback(id: String)
    fun finishPlayback(id: String)
    fun forceRestore()
}
