package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.connection.JieliConnectionFailureReason

/**
 * Blank or whitespace-only serials become null, leaving callers one empty case.
 */
private fun String?.normalizedSerialNumber(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

private val JieliConnectionFailureReason.onboardingRCSPFailureStage: String?
    get() = when (this) {
        JieliConnectionFailureReason.ScanStartFailed -> "scan_start"
        // These two reasons map to no onboarding stage.
        JieliConnectionFailureReason.DeviceNotFound,
        JieliConnectionFailureReason.SdkError -> null
        JieliConnectionFailureReason.ConnectionFailed -> "bluetooth_connection"
        JieliConnectionFailureReason.RcspInitFailed -> "rcsp_init"
    }
