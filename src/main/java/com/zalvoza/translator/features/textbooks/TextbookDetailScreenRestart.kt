/*
 * Holds the detail screen's restart body. It captures every screen argument plus three int flag
 * words when it is built, and each call replays all of them together with the Composer and flags
 * that the runtime supplies.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.Composer
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting

// 保存教材详情页的参数，在 Compose 回调时连同 Composer 一并转交。
class TextbookDetailScreenRestart(
    val textbook: Textbook,
    val onBack: () -> Unit,
    val detailService: TextbookDetailService,
    val onAction: ((TextbookDetail, TextbookDetailAction) -> Unit)?,
    val wordsService: TextbookWordsService,
    val onOpen: (Any?) -> Unit,
    val favoriteService: TextbookFavoriteService,
    val audioPlayback: TextbookAudioPlayback,
    val onFinish: () -> Unit,
    val deviceSession: TextbookDeviceSession,
    val learningReporting: TextbookLearningReporting,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * The argument order must match restartTextbookDetailScreen exactly, because several
     * parameters share a type, such as Int or () -> Unit, and a swapped pair would still compile.
     */
    override fun invoke(composer: Composer, flags: Int): Unit =
        restartTextbookDetailScreen(
            textbook, onBack, detailService, onAction, wordsService, onOpen, favoriteService, audioPlayback,
            onFinish, deviceSession, learningReporting, changed, changed1, defaults, composer, flags,
        )
}
