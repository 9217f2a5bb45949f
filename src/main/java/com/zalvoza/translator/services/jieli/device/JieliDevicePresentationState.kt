/*
 * Immutable snapshot of what the device UI should show: the preflight status, an optional
 * outstanding requirement, availability, device info, and failure details with a retry flag.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.connection.JieliConnectionFailureReason
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus

data class JieliDevicePresentationState(
    val preflightStatus: JieliScanPreflightStatus,
    val requirement: JieliDeviceRequirement? = null,
    val availability: JieliDevicePresentationAvailability,
    val device: JieliDevicePresentationInfo? = null,
    val failureReason: JieliConnectionFailureReason? = null,
    val failureMessage: String? = null,
    val canRetry: Boolean = false,
) {
    companion object {
        /**
         * Fallback value with Ready preflight and Unavailable availability. Every optional field
         * stays null and canRetry stays false.
         */
        val Unavailable: JieliDevicePresentationState = JieliDevicePresentationState(
            preflightStatus = JieliScanPreflightStatus.Ready,
            availability = JieliDevicePresentationAvailability.Unavailable,
        )
    }
}
