package com.zalvoza.translator.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalvoza.translator.features.settings.ota.JieliOtaFeature
import com.zalvoza.translator.features.settings.ota.JieliOtaPromptSource
import com.zalvoza.translator.features.settings.screen.SettingsBackgroundRunScreen
import com.zalvoza.translator.features.settings.screen.SettingsVolumeScreen
import com.zalvoza.translator.services.audio.volume.MediaVolumePromptPresenting
import com.zalvoza.translator.shared.AppConfirmationDialog

/**
 * The OTA feature's prompt, gated by the coordinator: a hardware prompt as Ota, a software one as
 * AppUpdate. Confirming opens the version-upgrade page, asking it to start the upgrade when the
 * prompt says so; either button closes the prompt.
 */
@Composable
internal fun JieliOtaPromptOverlay(
    coordinator: AppPromptCoordinator,
    otaFeature: JieliOtaFeature,
    onOpenVersionUpgrade: (shouldAutoStartOta: Boolean) -> Unit,
) {
    val prompt by otaFeature.promptState.collectAsState()
    val kind = when (prompt?.source) {
        JieliOtaPromptSource.Software -> AppPromptKind.AppUpdate
        else -> AppPromptKind.Ota
    }
    AppPromptGate(coordinator = coordinator, kind = kind, isPending = prompt != null) {
        val shown = prompt ?: return@AppPromptGate
        AppConfirmationDialog(
            title = shown.title,
            message = shown.message,
            cancelTitle = shown.cancelTitle,
            confirmTitle = shown.confirmTitle,
            onCancel = otaFeature::dismissPrompt,
            onConfirm = {
                otaFeature.dismissPrompt()
                onOpenVersionUpgrade(shown.shouldAutoStartHardwareOta)
            },
        )
    }
}

/**
 * The low media-volume prompt, below the upgrade prompts in priority. 不再提示 turns the automatic
 * prompt off for good; 去设置 opens the volume page over the main flow (the presenter holds the
 * prompt back while it shows) until its back closes it.
 */
@Composable
internal fun MediaVolumePromptOverlay(
    coordinator: AppPromptCoordinator,
    presenter: MediaVolumePromptPresenting,
) {
    val dialog by presenter.dialogState.collectAsState()
    var showsVolumeSettings by remember { mutableStateOf(false) }
    AppPromptGate(coordinator = coordinator, kind = AppPromptKind.MediaVolume, isPending = dialog != null) {
        val shown = dialog ?: return@AppPromptGate
        AppConfirmationDialog(
            title = shown.title,
            message = shown.message,
            cancelTitle = shown.cancelTitle,
            confirmTitle = shown.confirmTitle,
            onCancel = { presenter.setAutoPromptEnabled(false) },
            onConfirm = {
                presenter.confirmGoToVolumeSettings()
                showsVolumeSettings = true
            },
        )
    }
    if (showsVolumeSettings) {
        DisposableEffect(presenter) {
            presenter.onSettingsVisibilityChanged(true)
            onDispose { presenter.onSettingsVisibilityChanged(false) }
        }
        SettingsVolumeScreen(onBack = { showsVolumeSettings = false }, autoPromptPresenter = presenter)
    }
}

/**
 * The background-run guide once onboarding is done, last in priority. The controller stores that
 * it was shown as soon as it appears.
 */
@Composable
internal fun BackgroundRunPromptOverlay(
    coordinator: AppPromptCoordinator,
    controller: BackgroundRunPromptController,
    onOpenAppSettings: () -> Unit,
) {
    AppPromptGate(coordinator = coordinator, kind = AppPromptKind.BackgroundRun, isPending = controller.isPending) {
        LaunchedEffect(controller) { controller.onPromptShown() }
        SettingsBackgroundRunScreen(
            onOpenAppSettings = {
                onOpenAppSettings()
                controller.onPromptHandled()
            },
            onBack = controller::onPromptHandled,
        )
    }
}
