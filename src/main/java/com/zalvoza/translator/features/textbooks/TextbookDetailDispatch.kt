/*
 * Gates a detail-page action on device playback permission, then passes it either to the caller's
 * handler or into the word-route state.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.MutableState

// 先向设备会话请求播放；获准且详情已加载时，有外部 onAction 则交给它处理，
// 否则按动作打开对应的选词路由。
internal suspend fun dispatchPlayback(
    deviceSession: TextbookDeviceSession,
    detailState: TextbookDetailState,
    onAction: ((TextbookDetail, TextbookDetailAction) -> Unit)?,
    action: TextbookDetailAction,
    wordRouteState: MutableState<TextbookWordRoute?>,
) {
    // Permission is checked first, so a denied request never reads the detail or changes the route
    // state.
    if (!deviceSession.requestPlayback()) {
        return
    }
    val detail = detailState.detail ?: return
    if (onAction != null) {
        onAction(detail, action)
    } else {
        wordRouteState.value = detail.wordRoute(action)
    }
}
