/*
 * Three outcomes a Bluetooth permission step can show, each derived from an authorization status.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

enum class BluetoothPermissionPresentationState {
    RequestPermission,
    ReadyToContinue,
    OpenSettings,
}
