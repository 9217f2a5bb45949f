/*
 * The two onboarding stages: readiness cards and a feature carousel.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

enum class OnboardingStep {
    ReadinessCards,
    FeatureCarousel,
}
