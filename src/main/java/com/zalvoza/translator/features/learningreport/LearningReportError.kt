/*
 * Gson-mapped error details from the report response, with detail_code read from a snake_case key.
 */
package com.zalvoza.translator.features.learningreport

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null when its key is absent.
 */
internal data class LearningReportError(
    val code: String? = null,
    @SerializedName("detail_code") val detailCode: String? = null,
    val message: String? = null,
    val availableDate: String? = null,
)
