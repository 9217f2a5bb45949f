/*
 * Pairs a readiness result with optional blocked details and exposes log fields that use those
 * details when present and otherwise fall back to values derived from the result.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.reasonCode
import com.zalvoza.translator.shared.observability.AppLogField

internal data class JieliReadinessGateOutcome(
    val result: JieliDeviceReadinessResult,
    val blockedContext: JieliReadinessBlockedContext? = null,
) {
    val reasonCode: String
        get() = blockedContext?.reasonCode ?: result.reasonCode

    val resultCategory: String
        get() = blockedContext?.resultCategory ?: finalResultCategory(result)

    /**
     * This is the only field that can be null, which happens when there is no blocked context.
     */
    val blockedStage: String?
        get() = blockedContext?.blockedStage

    val extra: List<AppLogField>
        get() = blockedContext?.extra ?: emptyList()
}
