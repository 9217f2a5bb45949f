/*
 * Playback states that TextbookPlaybackController publishes through its observable status.
 */
package com.zalvoza.translator.features.textbooks

enum class TextbookPlaybackStatus {
    Idle,
    Loading,
    Playing,
    Paused,
    Failed
}
