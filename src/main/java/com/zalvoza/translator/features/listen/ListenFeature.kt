/*
 * Wires the listen view model into the root list screen and ties cleanup to the playback
 * controller.
 */
package com.zalvoza.translator.features.listen

import androidx.compose.runtime.Composable

/**
 * 「听音」Feature：对外入口 [makeRootView] 吐列表根页，[dispose] 停播放。
 */
class ListenFeature(
    private val viewModel: ListenViewModel,
    private val playback: ListenPlaybackController,
) {
    /** 听音列表根页 */
    @Composable
    fun makeRootView(onClose: () -> Unit = {}) {
        ListenRootView(viewModel = viewModel, onClose = onClose)
    }

    /** 释放听音资源：停播放 */
    fun dispose() {
        // Only playback is stopped; the view model is left untouched.
        playback.stop()
    }
}
