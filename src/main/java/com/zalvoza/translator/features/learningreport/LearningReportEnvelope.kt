/*
 * Gson-mapped response wrapper carrying a type, a trace_id, the report body and an error.
 */
package com.zalvoza.translator.features.learningreport

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so absent JSON keys leave nulls.
 */
internal data class LearningReportEnvelope(
    val type: String? = null,
    @SerializedName("trace_id") val traceId: String? = null,
    val data: LearningReportBody? = null,
    val error: LearningReportError? = null,
)
