/*
 * Suspends until the state holder finishes loading, and any exception it throws reaches the
 * caller.
 */
package com.zalvoza.translator.features.textbooks

/**
 * 通过状态容器加载教材详情。
 */
internal suspend fun loadTextbookDetail(detailState: TextbookDetailState) {
    detailState.load()
}
