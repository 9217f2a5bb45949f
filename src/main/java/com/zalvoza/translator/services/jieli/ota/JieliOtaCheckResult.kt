/*
 * Wraps one JieliOtaAvailability value as the result of an update check.
 */
package com.zalvoza.translator.services.jieli.ota

data class JieliOtaCheckResult(
    val availability: JieliOtaAvailability
)
