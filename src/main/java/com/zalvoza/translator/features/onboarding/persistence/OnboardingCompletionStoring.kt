/*
 * Contract for storing onboarding completion as a live flow, a one-shot read and a mark call.
 */
package com.zalvoza.translator.features.onboarding.persistence

import kotlinx.coroutines.flow.Flow

interface OnboardingCompletionStoring {
    val hasCompletedOnboarding: Flow<Boolean>

    suspend fun loadHasCompletedOnboarding(): Boolean

    suspend fun markOnboardingCompleted()
}
