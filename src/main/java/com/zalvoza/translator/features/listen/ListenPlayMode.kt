/*
 * Lists the four playback modes, each carrying a Chinese label for display.
 */
package com.zalvoza.translator.features.listen

enum class ListenPlayMode(val label: String) {
    Sequential("顺序播放"),
    Shuffle("随机播放"),
    SingleRepeat("单曲循环"),
    AlbumRepeat("列表循环"),
}
