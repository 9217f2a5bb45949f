/*
 * Captures the full argument set of one onboardingPermissionsContent call so that it can be
 * replayed. That set is the presentation, the location authorization, eight Boolean states, five
 * callbacks and a modifier.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingBluetoothPermissionPresentation
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization

// Restart lambda that re-runs the permissions content with the captured arguments.
internal class OnboardingFlowViewLambda17(
    private val presentation: OnboardingBluetoothPermissionPresentation,
    private val locationAuthorization: LocationPermissionAuthorization,
    private val isBluetoothPermissionGranted: Boolean,
    private val isLocationPermissionGranted: Boolean,
    private val isLocationServiceEnabled: Boolean,
    private val isBluetoothEnabled: Boolean,
    private val isDeviceConnected: Boolean,
    private val isRequestingBluetooth: Boolean,
    private val isRequestingLocation: Boolean,
    private val isConnecting: Boolean,
    private val onRequestBluetooth: () -> Unit,
    private val onRequestLocation: () -> Unit,
    private val onConnectDevice: () -> Unit,
    private val onContinue: () -> Unit,
    private val onBack: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changedSecond: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Forwards all nineteen stored values in declaration order, then the caller's composer and
     * changedFlags. changed and changedSecond are two separate Int values and must keep this
     * order. Swapping them, or any same-typed neighbours such as the Boolean flags or the
     * callbacks, still compiles but feeds the wrong value to the target.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        onboardingPermissionsContent(
            presentation,
            locationAuthorization,
            isBluetoothPermissionGranted,
            isLocationPermissionGranted,
            isLocationServiceEnabled,
            isBluetoothEnabled,
            isDeviceConnected,
            isRequestingBluetooth,
            isRequestingLocation,
            isConnecting,
            onRequestBluetooth,
            onRequestLocation,
            onConnectDevice,
            onContinue,
            onBack,
            modifier,
            changed,
            changedSecond,
            defaults,
            composer,
            changedFlags,
        )
    }
}
