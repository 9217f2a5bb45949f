/*
 * Singleton gate whose calls do nothing, so beginPlayback and finishPlayback need no pairing.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

/** 空操作的 Opus 播放门控。 */
object NoopScenarioPracticePlaybackOpusGate : ScenarioPracticePlaybackOpusGating {
    override fun beginPlayback(id: String) = Unit
    override fun finishPlayback(id: String) = Unit
    override fun forceRestore() = Unit
}
