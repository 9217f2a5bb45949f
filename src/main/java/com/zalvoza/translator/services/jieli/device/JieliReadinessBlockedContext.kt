/*
 * Log details for a blocked readiness check: reason code, category, stage, and extra fields that
 * default to empty.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.shared.observability.AppLogField

internal data class JieliReadinessBlockedContext(
    val reasonCode: String,
    val resultCategory: String,
    val blockedStage: String,
    val extra: List<AppLogField> = emptyList(),
)
