/*
 * Wraps a Bluetooth authorization status and derives which presentation state the onboarding
 * should show for it. Denied and Restricted both lead to the settings route, and only
 * NotDetermined leads to a permission request.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization

data class OnboardingBluetoothPermissionPresentation(
    val authorization: BluetoothPermissionAuthorization,
) {
    /**
     * Recomputed on every read, so it always matches authorization. The when is used as an
     * expression and has no else branch, so adding an authorization value fails to compile until
     * it is mapped here.
     */
    val state: BluetoothPermissionPresentationState
        get() = when (authorization) {
            BluetoothPermissionAuthorization.NotDetermined -> BluetoothPermissionPresentationState.RequestPermission
            BluetoothPermissionAuthorization.Authorized -> BluetoothPermissionPresentationState.ReadyToContinue
            BluetoothPermissionAuthorization.Denied,
            BluetoothPermissionAuthorization.Restricted,
            -> BluetoothPermissionPresentationState.OpenSettings
        }
}
