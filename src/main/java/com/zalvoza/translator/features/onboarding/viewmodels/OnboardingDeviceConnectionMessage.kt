/*
 * Message choices for the onboarding device connection step, including a None case for showing no
 * message.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

enum class OnboardingDeviceConnectionMessage {
    None,
    CompleteRequiredPermissionsFirst,
    ConnectionRequired,
}
