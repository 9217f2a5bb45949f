/*
 * Maps onboarding images onto shared app artwork so screens name them by role; the two permission
 * icons mark a permission still to authorize versus one already authorized.
 */
package com.zalvoza.translator.features.onboarding.styling

import com.zalvoza.translator.shared.AppArtwork

object OnboardingArtwork {
    val bluetoothPermissionImage = AppArtwork.onboardingBluetoothPermission
    val connectImage = AppArtwork.onboardingConnect
    val featureBackgroundImage = AppArtwork.onboardingFeatureBackground
    val locationPermissionImage = AppArtwork.onboardingLocationPermission
    val permissionAuthorizeIcon = AppArtwork.arrowUpRightCircle
    val permissionAuthorizedIcon = AppArtwork.checkmarkCircle
    val star = AppArtwork.star
}
