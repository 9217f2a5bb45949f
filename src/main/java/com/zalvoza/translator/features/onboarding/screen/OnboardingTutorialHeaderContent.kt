/*
 * Renders the shared page header inside a Box with a fixed tutorial title, forwarding back presses
 * to the held callback.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import com.zalvoza.translator.shared.AppPageHeader

internal class OnboardingTutorialHeaderContent(
    private val onBack: () -> Unit,
) {
    @Composable
    fun BoxScope.Content() {
        AppPageHeader(
            title = "新手教程",
            onBack = onBack,
        )
    }
}
