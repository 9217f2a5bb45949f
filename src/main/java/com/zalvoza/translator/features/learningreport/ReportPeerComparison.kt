package com.zalvoza.translator.features.learningreport

/**
 * Peer comparison for a highlight. [displayEligible] gates whether a
 * peer-rank comparison text of a [ReportHighlight] is shown.
 */
data class ReportPeerComparison(
    val displayEligible: Boolean,
)
