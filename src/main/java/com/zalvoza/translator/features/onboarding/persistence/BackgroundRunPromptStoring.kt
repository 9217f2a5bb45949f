/*
 * Defines how to read and set a stored flag recording whether the background-run prompt has been
 * shown.
 */
package com.zalvoza.translator.features.onboarding.persistence

interface BackgroundRunPromptStoring {
    suspend fun hasShownBackgroundRunPrompt(): Boolean
    suspend fun markBackgroundRunPromptShown()
}
