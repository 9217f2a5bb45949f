/*
 * Decides the app's launch state. It loads the config, then either waits for privacy consent or
 * builds the route container. Config loading, the consent store and container creation can be
 * swapped in. Any failure other than cancellation becomes a ConfigurationError with a message.
 */
package com.zalvoza.translator.app

import java.util.concurrent.CancellationException

internal object TranslatorAppBootstrap {
    suspend fun makeLaunchState(
        configLoader: () -> AppConfig = AppConfig::load,
        privacyConsentStore: PrivacyConsentStoring = NoopAcceptedPrivacyConsentStore,
        routeContainerFactory: suspend (AppConfig) -> TranslatorAppRouteContainer = { config ->
            TranslatorAppMainComposition.makeRouteContainer(config, TranslatorAppMainCompositionEnvironment())
        },
    ): TranslatorAppLaunchState =
        try {
            val config = configLoader()
            // Without consent, no route container is built, and the config's legal pages go to the
            // consent screen instead.
            if (!privacyConsentStore.loadHasAcceptedPrivacyConsent()) {
                TranslatorAppLaunchState.AwaitingPrivacyConsent(
                    content = PrivacyConsentLaunchContent(
                        config,
                        config.remoteLegalPages,
                    ),
                )
            } else {
                TranslatorAppLaunchState.Ready(routeContainerFactory(config))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            TranslatorAppLaunchState.ConfigurationError(configurationErrorMessage(error))
        }

    /**
     * Prefers the localized message, then the plain message, then toString(), so the result is
     * never null.
     */
    fun configurationErrorMessage(error: Throwable): String = error.localizedMessage ?: error.message ?: error.toString()
}
