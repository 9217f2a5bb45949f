/*
 * Hosts the app root: one TranslatorAppBootstrapper, made once and cancelled when the root leaves
 * composition, drives a launch state that moves the screen from a loading placeholder either to
 * the configuration error or through the first-launch privacy consent to the ready route
 * container. Before the bootstrapper exists, the application context and a local toast center fill
 * in a missing context and toast sink. Once ready, the route container supplies onboarding or root
 * content plus the readiness overlays, and lifecycle start and stop events drive its foreground
 * and background work.
 */
package com.zalvoza.translator.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvoza.translator.TranslatorApplication
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.AppPageBackground
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.AppTheme
import com.zalvoza.translator.shared.AppToastCenter
import com.zalvoza.translator.shared.AppToastHost
import com.zalvoza.translator.shared.PrivacyConsentDialog
import com.zalvoza.translator.shared.RemoteWebPageScreen
import kotlinx.coroutines.launch

/**
 * The app's root: one bootstrapper for the launch states, the privacy consent on first launch,
 * then the route's onboarding or root content with the readiness overlays on top.
 */
@Composable
fun TranslatorApp(environment: TranslatorAppMainCompositionEnvironment) {
    val context = LocalContext.current.applicationContext
    val toastCenter = remember { AppToastCenter() }
    // remember has no keys, so the bootstrapper and the resolved environment inside it are built
    // once; a later environment passed to TranslatorApp is not picked up.
    val bootstrapper = remember {
        val resolvedEnvironment = environment.copy(
            context = environment.context ?: context,
            toastSink = environment.toastSink ?: toastCenter,
        )
        // The bootstrapper's defaults skip consent, so the real store and factory are passed; its launch
        // loader reads both.
        val privacyConsentStore = resolvedEnvironment.privacyConsentStore ?: NoopAcceptedPrivacyConsentStore
        // A suspend factory, so the route container is built only after the bootstrapper has an
        // AppConfig, always from the resolved environment.
        val routeContainerFactory: suspend (AppConfig) -> TranslatorAppRouteContainer = { appConfig ->
            TranslatorAppMainComposition.makeRouteContainer(appConfig, resolvedEnvironment)
        }
        TranslatorAppBootstrapper(
            privacyConsentStore = privacyConsentStore,
            routeContainerFactory = routeContainerFactory,
        )
    }
    // Keyed on the same remembered instance, this runs once and cancels the bootstrapper's work
    // when the root leaves composition.
    DisposableEffect(bootstrapper) {
        onDispose { bootstrapper.cancel() }
    }
    val launchState by bootstrapper.launchState.collectAsState()

    AppTheme {
        // The toast host wraps every launch state, so toasts sent to the fallback toast center
        // also show on the loading and consent screens.
        AppToastHost(toastCenter = toastCenter, modifier = Modifier.fillMaxSize()) {
            // Copied to a local because a delegated property cannot be smart-cast to the
            // data-carrying states. On accept the bootstrapper is told before analytics starts;
            // reject exits only when the environment provides exitApplication, otherwise the tap
            // does nothing here.
            when (val state = launchState) {
                TranslatorAppLaunchState.Loading ->
                    TranslatorAppPlaceholderView(TranslatorAppPlaceholder.Loading)
                is TranslatorAppLaunchState.ConfigurationError ->
                    TranslatorAppPlaceholderView(TranslatorAppPlaceholder.ConfigurationError, state.message)
                is TranslatorAppLaunchState.AwaitingPrivacyConsent ->
                    TranslatorAppPrivacyConsent(
                        content = state.content,
                        onAccept = {
                            bootstrapper.acceptPrivacyConsent()
                            initializeAnalyticsAfterPrivacyConsent(context)
                        },
                        onReject = { environment.exitApplication?.invoke() },
                    )
                is TranslatorAppLaunchState.Ready -> TranslatorAppReadyContent(state.routeContainer)
            }
        }
    }
}

/**
 * Analytics starts only once consent is given; without the app's own Application it logs the
 * missing dependency instead.
 */
private fun initializeAnalyticsAfterPrivacyConsent(context: Context) {
    // The safe cast sends any other Context type down the warning path instead of throwing.
    val analytics = (context as? TranslatorApplication)?.umengAnalyticsOrNull()
    if (analytics == null) {
        UmengAnalyticsDependencyWarning().log(
            reason = "analytics_unavailable",
            applicationType = context.javaClass.name,
        )
        return
    }
    analytics.initializeAfterPrivacyConsent()
}

@Composable
private fun TranslatorAppPrivacyConsent(
    content: PrivacyConsentLaunchContent,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // While a legal page is open it replaces the consent dialog entirely; its back clears the
    // state and the dialog returns.
    var openedPage by remember { mutableStateOf<RemoteLegalPage?>(null) }
    val page = openedPage
    if (page != null) {
        RemoteWebPageScreen(page = page, onBack = { openedPage = null })
        return
    }
    PrivacyConsentDialog(
        onOpenUserAgreement = {
            openedPage = content.remoteLegalPages.page(RemoteLegalPageKind.UserAgreement)
        },
        onOpenPrivacyPolicy = {
            openedPage = content.remoteLegalPages.page(RemoteLegalPageKind.PrivacyPolicy)
        },
        onAcceptPrivacyConsent = onAccept,
        onRejectPrivacyConsent = onReject,
    )
}

@Composable
private fun TranslatorAppReadyContent(routeContainer: TranslatorAppRouteContainer) {
    // Until the flow emits, the container's initial completion state is used, so the first frame
    // already picks the right branch.
    val hasCompletedOnboarding by routeContainer.onboardingCompletionState()
        .collectAsState(initial = routeContainer.initialOnboardingCompletionState)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on owner and container, the observer is re-registered when either changes and removed
    // on dispose, so an old container gets no further events. A lifecycle already started replays
    // ON_START to a newly added observer, so foreground work also runs on first show.
    DisposableEffect(lifecycleOwner, routeContainer) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Foreground work is suspending and runs in the composition's scope, so it is
                // cancelled when this content leaves; background work is a plain call at ON_STOP.
                Lifecycle.Event.ON_START -> scope.launch { routeContainer.performForegroundWork() }
                Lifecycle.Event.ON_STOP -> routeContainer.performBackgroundWork()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // Onboarding shows only when the container requires it and it is not yet complete;
        // otherwise the root content.
        if (routeContainer.requiresOnboarding && !hasCompletedOnboarding) {
            routeContainer.onboardingContent()
        } else {
            routeContainer.rootContent()
        }
        // Drawn last in the Box, the readiness overlays sit above whichever branch was chosen.
        routeContainer.readinessOverlayContent()
    }
}

/**
 * Shown while the app loads, when its configuration fails, and in place of a route whose feature
 * is not built.
 */
@Composable
internal fun TranslatorAppPlaceholderView(
    placeholder: TranslatorAppPlaceholder,
    message: String? = null,
) {
    AppPageBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (placeholder) {
                TranslatorAppPlaceholder.Loading -> AppLoadingSpinner(size = 32.dp)
                else -> Unit
            }
            Text(
                text = placeholderTitle(placeholder),
                color = AppColors.textPrimary,
                textAlign = TextAlign.Center,
                style = AppTextStyles.titleMedium.textStyle,
            )
            // In the shown code only the configuration error passes a message, its state's error
            // text.
            if (message != null) {
                Text(
                    text = message,
                    color = AppColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = AppTextStyles.body.textStyle,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a TranslatorAppPlaceholder case fails to compile until it
 * gets a title here.
 */
private fun placeholderTitle(placeholder: TranslatorAppPlaceholder): String =
    when (placeholder) {
        TranslatorAppPlaceholder.Loading -> "加载中…"
        TranslatorAppPlaceholder.Onboarding -> "新手引导"
        TranslatorAppPlaceholder.Expression -> "口语练习"
        TranslatorAppPlaceholder.ScenarioPractice -> "场景练习"
        TranslatorAppPlaceholder.ConfigurationError -> "配置加载失败"
    }
