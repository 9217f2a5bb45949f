/*
 * Runs its teardown steps in fixed order on route loss, through an injected playback coordinator
 * and callbacks; it keeps no state of its own.
 */
package com.zalvoza.translator.services.jieli.audio

import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating

/**
 * 当耳机音频路由丢失时，停止并清空当前播放，停止表情命令，关闭场景详情，
 * 并在有展示器时弹出路由不可用提示。
 */
internal class JieliAudioRouteLostInterruptionHandler(
    private val audioPlaybackCoordinator: AudioPlaybackCoordinating,
    private val requestExpressionStop: () -> Unit,
    private val requestScenarioDetailDismiss: () -> Unit,
    private val audioRoutePresenter: JieliAudioRouteReadinessPresenter?,
) {
    /**
     * The event is ignored, so every route loss gets the same teardown.
     */
    fun handleRouteLost(@Suppress("UNUSED_PARAMETER") event: JieliAudioRouteLostEvent) {
        audioPlaybackCoordinator.stopAndClear()
        requestExpressionStop()
        requestScenarioDetailDismiss()
        audioRoutePresenter?.presentRouteUnavailableDialog()
    }
}
