/*
 * Composes the main route's blocking overlays in a fixed order from presenters in the
 * dependencies. The readiness presenter feeds both the connection loading overlay and the
 * readiness dialog, and only the dialog also gets the presenter actions.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.Composable

import com.zalvoza.translator.app.TranslatorAppMainComposition.MainCompositionDependencies

/**
 * 主路由阻断弹窗层。
 * 负责统一承载 Jieli 与网络预检浮层。
 */
@Composable
internal fun MainRouteOverlays(
    dependencies: MainCompositionDependencies,
) {
    TranslatorAppMainComposition.JieliConnectionLoadingOverlay(
        readinessPresenter = dependencies.readinessPresenter,
    )
    TranslatorAppMainComposition.JieliReadinessDialogOverlay(
        readinessPresenter = dependencies.readinessPresenter,
        actions = dependencies.readinessPresenterActions,
    )
    // The network preflight and audio route dialogs each take only their own presenter.
    TranslatorAppMainComposition.NetworkPreflightDialogOverlay(
        networkPreflightPresenter = dependencies.networkPreflightPresenter,
    )
    TranslatorAppMainComposition.JieliAudioRouteDialogOverlay(
        audioRouteReadinessPresenter = dependencies.audioRouteReadinessPresenter,
    )
}
