/*
 * Models playback failures as exceptions, with one object per case and each carrying a fixed
 * message.
 */
package com.zalvoza.translator.services.audio

sealed class AppAudioPlaybackError(message: String) : Exception(message) {
    data object AudioFocusUnavailable : AppAudioPlaybackError("无法获取音频焦点")
    data object FailedToStart : AppAudioPlaybackError("音频播放未能开始")
}
