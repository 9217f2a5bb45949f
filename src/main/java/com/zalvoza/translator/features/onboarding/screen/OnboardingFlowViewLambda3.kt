/*
 * Keeps the twelve arguments of one onboardingSectionContent call for replay: four strings, an
 * image resource id, three Boolean flags, a click callback, a modifier, and the Int values changed
 * and defaults.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda that re-runs a section's content with the captured arguments.
internal class OnboardingFlowViewLambda3(
    private val title: String,
    private val subtitle: String,
    private val description: String,
    private val imageResId: Int,
    private val buttonLabel: String,
    private val isButtonEnabled: Boolean,
    private val isLoading: Boolean,
    private val showButton: Boolean,
    private val onButtonClick: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Forwards the stored values in declaration order, plus the caller's composer and
     * changedFlags. The four Strings and three adjacent Booleans share types, so reordering them
     * here would compile yet swap what the section shows.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        onboardingSectionContent(
            title,
            subtitle,
            description,
            imageResId,
            buttonLabel,
            isButtonEnabled,
            isLoading,
            showButton,
            onButtonClick,
            modifier,
            changed,
            defaults,
            composer,
            changedFlags,
        )
    }
}
