/*
 * Declares the scope named scenarioPracticeDetail, which the controller uses by default to filter
 * playback events.
 */
@file:JvmName("ScenarioPracticePlaybackOpusGateKt")

package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.audio.AudioPlaybackContextScope

val scenarioPracticeDetailPlaybackScope: AudioPlaybackContextScope = AudioPlaybackContextScope("scenarioPracticeDetail")
