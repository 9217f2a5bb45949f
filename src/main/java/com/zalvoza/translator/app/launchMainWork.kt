/*
 * Builds the launch readiness request and passes it, with the scenario practice feature, to the
 * shared main launch work.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.app.TranslatorAppMainComposition.MainCompositionDependencies
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger

internal suspend fun MainCompositionDependencies.launchMainWork() {
    // 仅在完成 Onboarding 后才在启动时请求设备就绪检查
    val requestAppLaunchReadiness = if (hasCompletedOnboarding) {
        // Null if there is no readiness presenter; otherwise a lambda that asks for readiness with
        // the AppLaunch trigger and an empty action.
        readinessPresenter?.let { presenter ->
            {
                presenter.performWhenReady(JieliDeviceReadinessTrigger.AppLaunch) {}
            }
        }
    } else {
        null
    }
    TranslatorAppMainComposition.performMainLaunchWork(
        requestAppLaunchReadiness = requestAppLaunchReadiness,
        scenarioPracticeFeature = scenarioPracticeFeature,
    )
}
