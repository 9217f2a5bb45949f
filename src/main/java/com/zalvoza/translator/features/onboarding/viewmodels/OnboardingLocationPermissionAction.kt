/*
 * Follow-up actions for location permission: none, the location settings, or the app settings.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

enum class OnboardingLocationPermissionAction {
    None,
    OpenLocationSettings,
    OpenAppSettings,
}
