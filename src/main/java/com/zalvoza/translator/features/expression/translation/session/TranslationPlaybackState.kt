/*
 * Names two playback states, idle or playing, with no separate paused state.
 */
package com.zalvoza.translator.features.expression.translation.session

enum class TranslationPlaybackState {
    Idle,
    Playing
}
