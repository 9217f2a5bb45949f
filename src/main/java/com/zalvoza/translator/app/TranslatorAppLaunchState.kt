/*
 * The four launch outcomes: Loading first, then a Ready route container, pending consent content,
 * or an error message.
 */
package com.zalvoza.translator.app

internal sealed class TranslatorAppLaunchState {
    data object Loading : TranslatorAppLaunchState()
    data class Ready(val routeContainer: TranslatorAppRouteContainer) : TranslatorAppLaunchState()
    data class AwaitingPrivacyConsent(val content: PrivacyConsentLaunchContent) : TranslatorAppLaunchState()
    data class ConfigurationError(val message: String) : TranslatorAppLaunchState()
}
