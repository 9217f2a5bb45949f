/*
 * Holds Compose-observable state for a tutorial carousel and moves it through its slides. The
 * index and completion flag can only be changed through this class. Every index goes through
 * clamping, so it stays inside the slide range. advanceCarousel steps forward until the last
 * slide, then marks the flow complete and calls onComplete. After that it does nothing more.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class OnboardingTutorialCarouselState(
    val slides: List<OnboardingSlide>,
    private val onComplete: () -> Unit,
) {
    var currentSlideIndex by mutableIntStateOf(0)
        private set
    var hasCompletedFlow by mutableStateOf(false)
        private set

    /**
     * With no slides, lastOrNull is null, so this is false even though the index is 0.
     */
    val isFinalSlide: Boolean
        get() = currentSlideIndex == slides.indices.lastOrNull()

    val canAdvanceCarousel: Boolean
        get() = slides.isNotEmpty() && !hasCompletedFlow

    fun updateCurrentSlideIndex(index: Int) {
        currentSlideIndex = clampedSlideIndex(index)
    }

    fun advanceCarousel() {
        if (!canAdvanceCarousel) return
        // Re-clamps before comparing, so isFinalSlide is checked against an in-range index.
        updateCurrentSlideIndex(currentSlideIndex)

        if (!isFinalSlide) {
            updateCurrentSlideIndex(currentSlideIndex + 1)
            return
        }

        // The flag is set before the callback, so if onComplete calls advanceCarousel again, that
        // call returns early.
        hasCompletedFlow = true
        onComplete()
    }

    /**
     * For example, with three slides 5 becomes 2 and -1 becomes 0. With no slides, every index
     * becomes 0.
     */
    private fun clampedSlideIndex(index: Int): Int {
        val firstIndex = slides.indices.firstOrNull() ?: return 0
        val lastIndex = slides.indices.lastOrNull() ?: return 0
        return index.coerceIn(firstIndex, lastIndex)
    }
}
