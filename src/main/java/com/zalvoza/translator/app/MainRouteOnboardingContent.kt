package com.zalvoza.translator.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zalvoza.translator.app.TranslatorAppMainComposition.MainCompositionDependencies
import com.zalvoza.translator.features.onboarding.screen.OnboardingFlowView
import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel

/**
 * 主路由 Onboarding 内容。
 * 负责构建 Onboarding 视图模型，并接入各设置页跳转。
 */
@Composable
internal fun MainRouteOnboardingContent(
    dependencies: MainCompositionDependencies,
) {
    val requestLocationPermissionFromOnboarding: () -> Unit = remember { {} }
    // The three settings callbacks are passed through from the dependencies unchanged, so the
    // onboarding view does not need its own platform access.
    // One view model per dependencies: a new one on each recomposition would restart the flow.
    val viewModel = remember(dependencies) {
        OnboardingFlowViewModel(
            bluetoothPermissionProvider = dependencies.bluetoothPermissionProvider,
            locationPermissionProvider = dependencies.locationPermissionProvider,
            locationService = dependencies.locationService,
            readinessController = dependencies.readinessController,
            completionStore = dependencies.onboardingCompletionStore,
            slides = OnboardingFlowViewModel.defaultSlides,
            onComplete = requestLocationPermissionFromOnboarding,
            scope = dependencies.appScope,
        )
    }
    OnboardingFlowView(
        viewModel = viewModel,
        onOpenSettings = dependencies.openAppSettings,
        onOpenBluetoothSettings = dependencies.openBluetoothSettings,
        onOpenLocationSettings = dependencies.openLocationSettings,
    )
}
