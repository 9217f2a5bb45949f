/*
 * Three progress states for an onboarding card, from incomplete to complete.
 */
package com.zalvoza.translator.services.jieli.device

enum class JieliOnboardingCardStatus {
    Incomplete,
    InProgress,
    Complete,
}
