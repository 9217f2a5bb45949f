/*
 * Immutable value pairing an advice title with its action text.
 */
package com.zalvoza.translator.features.learningreport

data class ReportAdvice(
    val title: String,
    val actionText: String,
)
