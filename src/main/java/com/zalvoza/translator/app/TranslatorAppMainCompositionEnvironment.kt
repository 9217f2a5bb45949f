/*
 * Bundles the platform hooks, callbacks, factories and secrets access that the main app
 * composition can be given, so any of them can be supplied or left out from one place.
 */
package com.zalvoza.translator.app

import android.content.Context
import com.zalvoza.translator.features.expression.shell.ExpressionScreenDependencies
import com.zalvoza.translator.services.audio.system.SystemMicrophonePermissionRequester
import com.zalvoza.translator.services.jieli.JieliAppRuntime
import com.zalvoza.translator.services.secrets.AISecretsRuntime
import com.zalvoza.translator.services.secrets.AISecretsVault
import com.zalvoza.translator.services.secrets.EncryptedAISecretsDocument
import com.zalvoza.translator.services.secrets.UnlockedAISecrets
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.permissions.AndroidBluetoothPermissionRequester
import com.zalvoza.translator.shared.permissions.AndroidLocationPermissionRequester

/**
 * Every field except two defaults to null, meaning "not supplied"; placeholderLaunchWork defaults
 * to a suspend no-op and aiSecretsVault to AISecretsRuntime.vault, so those two always hold a
 * value. As a data class, copy() can swap a single hook while keeping the rest. Equality compares
 * the lambda fields by reference, so two environments built with separately written lambdas are
 * not equal.
 */
data class TranslatorAppMainCompositionEnvironment(
    val context: Context? = null,
    val microphonePermissionRequester: SystemMicrophonePermissionRequester? = null,
    val toastSink: AppToastSink? = null,
    val bluetoothPermissionRequester: AndroidBluetoothPermissionRequester? = null,
    val locationPermissionRequester: AndroidLocationPermissionRequester? = null,
    val openAppSettings: (() -> Unit)? = null,
    val openBluetoothSettings: (() -> Unit)? = null,
    val openLocationSettings: (() -> Unit)? = null,
    val exitApplication: (() -> Unit)? = null,
    val privacyConsentStore: PrivacyConsentStoring? = null,
    val placeholderLaunchWork: suspend () -> Unit = {},
    val expressionDependenciesFactory: (suspend () -> ExpressionScreenDependencies)? = null,
    val jieliAppRuntimeFactory: ((AppConfig, Context) -> JieliAppRuntime)? = null,
    val unlockedAISecrets: UnlockedAISecrets? = null,
    val aiSecretsDocumentLoader: ((Context) -> EncryptedAISecretsDocument)? = null,
    val aiSecretsVault: AISecretsVault = AISecretsRuntime.vault
)
