/*
 * Stores the arguments of one onboardingCarouselSlide call so that it can be replayed with
 * identical values. Its fields match the carousel-content lambda, but the call goes to the slide
 * function.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda that re-runs a carousel slide with the captured arguments.
internal class OnboardingFlowViewLambda23(
    private val pages: List<Any?>,
    private val currentPage: Int,
    private val buttonTitle: String,
    private val isContinueEnabled: Boolean,
    private val onPageSelected: (Int) -> Unit,
    private val onContinue: () -> Unit,
    private val modifier: Modifier,
    private val pageContent: @Composable (Int) -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes the ten stored values in declaration order, then the caller's composer and
     * changedFlags. pages, currentPage and pageContent are captured together, so every replay sees
     * the same combination.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        onboardingCarouselSlide(
            pages,
            currentPage,
            buttonTitle,
            isContinueEnabled,
            onPageSelected,
            onContinue,
            modifier,
            pageContent,
            changed,
            defaults,
            composer,
            changedFlags,
        )
    }
}
