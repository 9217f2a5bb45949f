/*
 * One unit's progress within a textbook. coverUrl is null when no cover is supplied.
 */
package com.zalvoza.translator.features.learningreport

data class ReportTextbookUnit(val textbookId: String, val textbookName: String, val unitId: String, val unitName: String, val progressPercent: Double, val coverUrl: String? = null)
