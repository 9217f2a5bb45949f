/*
 * Bundles one app route's composable content, onboarding gate and lifecycle callbacks into a
 * single object that the host can query and drive. The companion factories build either a
 * placeholder container that shows the Expression placeholder view, or an Expression-route
 * container. That container's root is either the main flow view built from four features or a
 * composable passed in by the caller. Onboarding is required exactly when an onboarding composable
 * is supplied. The lifecycle methods forward to the stored lambdas, and disposal runs its callback
 * at most once.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.Composable
import com.zalvoza.translator.features.expression.shell.ExpressionFeature
import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeFeature
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.vocabularybook.VocabularyBookFeature
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Holds content lambdas and callbacks passed in at construction; every factory below fixes route
 * and placeholder to Expression and differs only in isPlaceholder and the root content.
 */
internal class TranslatorAppRouteContainer(
    val route: TranslatorAppRoute,
    val placeholder: TranslatorAppPlaceholder,
    val isPlaceholder: Boolean,
    private val makeRootContent: @Composable () -> Unit,
    private val makeOnboardingContent: (@Composable () -> Unit)?,
    private val readinessOverlayContent: @Composable () -> Unit,
    private val onboardingCompletionState: Flow<Boolean>,
    val initialOnboardingCompletionState: Boolean,
    private val onLaunch: suspend () -> Unit,
    private val onForeground: suspend () -> Unit,
    private val onBackground: () -> Unit,
    private val onDispose: () -> Unit,
) {
    @Composable
    fun rootContent() {
        makeRootContent()
    }

    @Composable
    fun onboardingContent() {
        // When no onboarding composable was supplied, this composes nothing.
        makeOnboardingContent?.invoke()
    }

    @Composable
    fun readinessOverlayContent() {
        // Invokes the stored lambda, not this function.
        readinessOverlayContent.invoke()
    }

    /**
     * Derived from the same lambda that onboardingContent draws, so a container that reports
     * needing onboarding always has onboarding content to show.
     */
    val requiresOnboarding: Boolean
        get() = makeOnboardingContent != null

    /**
     * Returns the flow passed in, unchanged; with the factory defaults it is a flowOf that emits
     * one value and then completes.
     */
    fun onboardingCompletionState(): Flow<Boolean> = onboardingCompletionState

    /**
     * Suspends for as long as the supplied onLaunch lambda does; the caller chooses the coroutine
     * scope it runs in.
     */
    suspend fun performLaunchWork() {
        onLaunch()
    }

    suspend fun performForegroundWork() {
        onForeground()
    }

    fun performBackgroundWork() {
        onBackground()
    }

    /**
     * Tracks whether dispose has already run, so several callers may call dispose without
     * repeating cleanup.
     */
    private val disposed = AtomicBoolean(false)

    fun dispose() {
        // compareAndSet lets only the first caller flip false to true, even across threads; every
        // later call returns here, so onDispose runs at most once per container.
        if (!disposed.compareAndSet(false, true)) return
        onDispose()
    }

    companion object {
        /**
         * Defaults every hook to a no-op and marks onboarding as already complete, so a
         * placeholder never blocks on onboarding; callers can still attach launch, foreground and
         * dispose work.
         */
        fun placeholder(
            onForeground: suspend () -> Unit = {},
            onDispose: () -> Unit = {},
            onLaunch: suspend () -> Unit = {}
        ): TranslatorAppRouteContainer {
            return TranslatorAppRouteContainer(
                route = TranslatorAppRoute.Expression,
                placeholder = TranslatorAppPlaceholder.Expression,
                isPlaceholder = true,
                makeRootContent = { TranslatorAppPlaceholderView(TranslatorAppPlaceholder.Expression) },
                makeOnboardingContent = null,
                readinessOverlayContent = {},
                onboardingCompletionState = flowOf(true),
                initialOnboardingCompletionState = true,
                onLaunch = onLaunch,
                onForeground = onForeground,
                onBackground = {},
                onDispose = onDispose
            )
        }

        /**
         * Builds the real Expression route, whose root content composes TranslatorAppMainFlowView
         * from the four features each time rootContent is composed.
         */
        fun expression(
            expressionFeature: ExpressionFeature,
            vocabularyBookFeature: VocabularyBookFeature,
            scenarioPracticeFeature: ScenarioPracticeFeature,
            settingsFeature: SettingsFeature,
            makeOnboardingContent: (@Composable () -> Unit)? = null,
            readinessOverlayContent: @Composable () -> Unit = {},
            onboardingCompletionState: Flow<Boolean> = flowOf(makeOnboardingContent == null),
            initialOnboardingCompletionState: Boolean = makeOnboardingContent == null,
            onDispose: () -> Unit = {},
            onLaunch: suspend () -> Unit = {},
            onForeground: suspend () -> Unit = {},
            onBackground: () -> Unit = {}
        ): TranslatorAppRouteContainer {
            return TranslatorAppRouteContainer(
                route = TranslatorAppRoute.Expression,
                placeholder = TranslatorAppPlaceholder.Expression,
                isPlaceholder = false,
                makeRootContent = {
                    TranslatorAppMainFlowView(
                        expressionFeature = expressionFeature,
                        vocabularyBookFeature = vocabularyBookFeature,
                        scenarioPracticeFeature = scenarioPracticeFeature,
                        settingsFeature = settingsFeature
                    )
                },
                makeOnboardingContent = makeOnboardingContent,
                readinessOverlayContent = readinessOverlayContent,
                onboardingCompletionState = onboardingCompletionState,
                initialOnboardingCompletionState = initialOnboardingCompletionState,
                onLaunch = onLaunch,
                onForeground = onForeground,
                onBackground = onBackground,
                onDispose = onDispose
            )
        }

        /**
         * Same defaults as the overload above, but takes the root composable directly instead of
         * building the main flow view from features.
         */
        fun expression(
            makeRootContent: @Composable () -> Unit,
            makeOnboardingContent: (@Composable () -> Unit)? = null,
            readinessOverlayContent: @Composable () -> Unit = {},
            onboardingCompletionState: Flow<Boolean> = flowOf(makeOnboardingContent == null),
            initialOnboardingCompletionState: Boolean = makeOnboardingContent == null,
            onDispose: () -> Unit = {},
            onLaunch: suspend () -> Unit = {},
            onForeground: suspend () -> Unit = {},
            onBackground: () -> Unit = {}
        ): TranslatorAppRouteContainer {
            return TranslatorAppRouteContainer(
                route = TranslatorAppRoute.Expression,
                placeholder = TranslatorAppPlaceholder.Expression,
                isPlaceholder = false,
                makeRootContent = makeRootContent,
                makeOnboardingContent = makeOnboardingContent,
                readinessOverlayContent = readinessOverlayContent,
                onboardingCompletionState = onboardingCompletionState,
                initialOnboardingCompletionState = initialOnboardingCompletionState,
                onLaunch = onLaunch,
                onForeground = onForeground,
                onBackground = onBackground,
                onDispose = onDispose
            )
        }
    }
}
