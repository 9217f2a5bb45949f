/*
 * Runs app launch once at construction and publishes each stage through launchState, starting at
 * Loading. The launch coroutine stores the loaded state and starts launch work when that state is
 * Ready. While consent is awaited, acceptPrivacyConsent records consent, builds a route container
 * from the pending config and switches to Ready. cancel stops launch and disposes any Ready
 * container; acceptance checks the cancelled flag afterwards.
 */
package com.zalvoza.translator.app

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class TranslatorAppBootstrapper(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val privacyConsentStore: PrivacyConsentStoring = NoopAcceptedPrivacyConsentStore,
    private val routeContainerFactory: suspend (AppConfig) -> TranslatorAppRouteContainer = { appConfig ->
        TranslatorAppMainComposition.makeRouteContainer(
            appConfig = appConfig,
            environment = TranslatorAppMainCompositionEnvironment()
        )
    },
    launchStateLoader: suspend () -> TranslatorAppLaunchState = {
        TranslatorAppBootstrap.makeLaunchState(
            privacyConsentStore = privacyConsentStore,
            routeContainerFactory = routeContainerFactory,
        )
    }
) {
    private val cancelled = AtomicBoolean(false)
    // Set while an acceptance runs, so repeated taps start at most one coroutine; cleared in
    // finally so a failed attempt can retry.
    private val acceptingPrivacyConsent = AtomicBoolean(false)
    private val mutableLaunchState = MutableStateFlow<TranslatorAppLaunchState>(TranslatorAppLaunchState.Loading)
    private val launchJob: Job

    val launchState: StateFlow<TranslatorAppLaunchState> = mutableLaunchState.asStateFlow()

    init {
        launchJob = scope.launch {
            // Only one load runs, started here; its outcome is the first state after Loading.
            val state = launchStateLoader()
            mutableLaunchState.value = state
            if (state is TranslatorAppLaunchState.Ready) {
                state.routeContainer.performLaunchWork()
            }
        }
    }

    fun acceptPrivacyConsent() {
        if (!acceptingPrivacyConsent.compareAndSet(false, true)) return

        scope.launch {
            try {
                val awaitingPrivacyConsent =
                    mutableLaunchState.value as? TranslatorAppLaunchState.AwaitingPrivacyConsent ?: return@launch
                privacyConsentStore.markPrivacyConsentAccepted()
                val routeContainer = routeContainerFactory(awaitingPrivacyConsent.content.appConfig)
                // cancel only disposes a container already published as Ready, so one built after
                // cancel is disposed here instead.
                if (cancelled.get()) {
                    routeContainer.dispose()
                    return@launch
                }
                mutableLaunchState.value = TranslatorAppLaunchState.Ready(routeContainer)
                routeContainer.performLaunchWork()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the general catch below.
                throw e
            } catch (e: Exception) {
                // The state is left as it was; while still awaiting consent, acceptance can be tried again.
            } finally {
                acceptingPrivacyConsent.set(false)
            }
        }
    }

    fun cancel() {
        // Makes repeated calls no-ops, so a container is disposed at most once here.
        if (!cancelled.compareAndSet(false, true)) return
        launchJob.cancel()
        (mutableLaunchState.value as? TranslatorAppLaunchState.Ready)?.routeContainer?.dispose()
    }
}
