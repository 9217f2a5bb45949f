/*
 * Backs the settings screen: it holds the device state flows, the OTA feature, the speech-rate
 * store and injected callbacks for clearing data, checking and requesting permissions, and opening
 * app settings. The composable entry point passes this object to the root view, which calls back
 * into the suspend handlers below. History clearing reports one combined flag, which can then be
 * passed to the result presenter to show a success or error toast. Permission taps go through a
 * guard on the row presentation before a request is made.
 */
package com.zalvoza.translator.features.settings

import androidx.compose.runtime.Composable
import com.zalvoza.translator.app.RemoteLegalPageCatalog
import com.zalvoza.translator.features.settings.components.SettingsRowKind
import com.zalvoza.translator.features.settings.ota.JieliOtaFeature
import com.zalvoza.translator.features.settings.screen.SettingsPermissionKind
import com.zalvoza.translator.features.settings.screen.SettingsPermissionRowPresentation
import com.zalvoza.translator.features.settings.screen.SettingsRootView
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState
import com.zalvoza.translator.services.tts.InMemoryTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.TTSSpeechRateSettingsStore
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Work is injected as plain lambdas, so this class holds no storage or platform state of its own.
 * Optional parameters fall back to a false connection flow, an in-memory speech-rate store, a
 * vocabulary clear that always reports success, and the default legal page catalog.
 */
class SettingsFeature(
    val devicePresentationState: StateFlow<JieliDevicePresentationState>,
    val deviceConnectionState: StateFlow<Boolean> = MutableStateFlow(false),
    val otaFeature: JieliOtaFeature,
    val speechRateSettingsStore: TTSSpeechRateSettingsStore = InMemoryTTSSpeechRateSettingsStore(),
    val clearTranslationHistory: suspend () -> Boolean,
    val clearCorrectionHistory: suspend () -> Boolean,
    val clearScenarioPracticeHistory: suspend () -> Boolean,
    val clearVocabularyBook: suspend () -> Boolean = { true },
    val bluetoothAuthorization: () -> BluetoothPermissionAuthorization,
    val locationAuthorization: () -> LocationPermissionAuthorization,
    val requestBluetoothPermission: suspend () -> BluetoothPermissionAuthorization,
    val requestLocationPermission: suspend () -> LocationPermissionAuthorization,
    val openAppSettings: () -> Unit,
    val toastSink: AppToastSink?,
    val remoteLegalPages: RemoteLegalPageCatalog = RemoteLegalPageCatalog.Default
) {
    @Composable
    fun makeRootView(
        selectedRowKind: SettingsRowKind?,
        onSelectedRowChange: (SettingsRowKind?) -> Unit,
        shouldAutoStartOta: Boolean = false,
        onAutoStartOtaConsumed: () -> Unit,
        onBack: () -> Unit
    ) {
        // The selected row and the auto-start OTA flag belong to the caller; the view reports
        // changes through the callbacks and keeps no copy of that state here.
        SettingsRootView(
            feature = this,
            onBack = onBack,
            selectedContentKind = selectedRowKind,
            onSelectedRowChange = onSelectedRowChange,
            shouldAutoStartOta = shouldAutoStartOta,
            onAutoStartOtaConsumed = onAutoStartOtaConsumed
        )
    }

    // Runs the four clears one after another, never in parallel.
    suspend fun clearAllHistoryForSettings(): Boolean {
        val translationCleared = clearTranslationHistory()
        val correctionCleared = clearCorrectionHistory()
        val scenarioPracticeCleared = clearScenarioPracticeHistory()
        val vocabularyCleared = clearVocabularyBook()
        // Each result is stored before the combination, so a failure does not skip later clears.
        // For example, if the correction clear returns false while the others return true, all
        // four still run and the method returns false.
        return translationCleared && correctionCleared && scenarioPracticeCleared && vocabularyCleared
    }

    suspend fun handlePermissionSelection(
        presentation: SettingsPermissionRowPresentation
    ) {
        // Rows whose action is disabled ignore the tap, so no prompt or settings redirect happens.
        if (!presentation.isActionEnabled) return
        when (presentation.kind) {
            SettingsPermissionKind.Bluetooth -> requestBluetoothPermissionForSettings()
            SettingsPermissionKind.PreciseLocation -> requestLocationPermissionForSettings()
        }
    }

    suspend fun requestBluetoothPermissionForSettings() {
        // Only a Denied or Restricted result opens the app settings page; Authorized and
        // NotDetermined leave the screen as it is.
        when (requestBluetoothPermission()) {
            BluetoothPermissionAuthorization.Authorized,
            BluetoothPermissionAuthorization.NotDetermined -> Unit

            BluetoothPermissionAuthorization.Denied,
            BluetoothPermissionAuthorization.Restricted -> openAppSettings()
        }
    }

    suspend fun requestLocationPermissionForSettings() {
        // Same mapping as the Bluetooth request: Denied or Restricted opens app settings, anything
        // else does nothing.
        when (requestLocationPermission()) {
            LocationPermissionAuthorization.Authorized,
            LocationPermissionAuthorization.NotDetermined -> Unit

            LocationPermissionAuthorization.Denied,
            LocationPermissionAuthorization.Restricted -> openAppSettings()
        }
    }

    // With a null toast sink, neither branch shows anything. A false flag produces an error-style
    // toast with no accessory and the standard duration.
    fun presentClearHistoryResult(didClearAllHistory: Boolean) {
        if (didClearAllHistory) {
            toastSink?.showSuccess(message = "已清空")
        } else {
            toastSink?.show(
                AppToastModel(
                    "清空失败，请稍后再试",
                    AppToastStyle.Error,
                    AppToastAccessory.None,
                    AppToastDurations.Standard
                )
            )
        }
    }

    // Shows the success toast only when a toast sink is present; otherwise it does nothing.
    fun presentCopySuccess() {
        toastSink?.showSuccess(message = "复制成功")
    }
}
