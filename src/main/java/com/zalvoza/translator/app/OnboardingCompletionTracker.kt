/*
 * Copies every onboarding-completion value into a shared boolean reference, which other code reads
 * when it checks readiness.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.features.onboarding.persistence.OnboardingDataStoreCompletionStore
import kotlin.jvm.internal.Ref

internal suspend fun trackOnboardingCompletion(
    onboardingCompletionStore: OnboardingDataStoreCompletionStore,
    hasCompletedOnboardingForReadiness: Ref.BooleanRef,
) {
    // Each emission overwrites the last, and this suspends until the flow completes or the
    // coroutine is cancelled.
    onboardingCompletionStore.hasCompletedOnboarding.collect { hasCompleted ->
        hasCompletedOnboardingForReadiness.element = hasCompleted
    }
}
