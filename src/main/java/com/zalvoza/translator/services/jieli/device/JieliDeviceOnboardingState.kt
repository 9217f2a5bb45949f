package com.zalvoza.translator.services.jieli.device

/** Status of each onboarding card for the JieLi device setup. */
data class JieliDeviceOnboardingState(
    val bluetoothPermission: JieliOnboardingCardStatus,
    val locationPermission: JieliOnboardingCardStatus,
    val deviceConnection: JieliOnboardingCardStatus,
)
