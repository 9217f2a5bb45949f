/*
 * Two playback states: idle, or audio currently playing; nothing else is tracked.
 */
package com.zalvoza.translator.features.expression.correction.session

enum class CorrectionPlaybackState {
    Idle,
    Playing
}
