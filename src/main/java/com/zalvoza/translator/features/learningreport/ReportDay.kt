/*
 * Immutable record of one day's date string, weekday number and status.
 */
package com.zalvoza.translator.features.learningreport

data class ReportDay(
    val date: String,
    val weekday: Int,
    val status: String,
)
