/*
 * Content of one carousel slide: an artwork resource id plus title and description text.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

data class OnboardingSlide(
    val artworkResId: Int,
    val title: String,
    val description: String,
)
