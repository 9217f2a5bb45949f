/*
 * Models one learning-report highlight and derives what is shown from it. The comparison text is
 * first filtered by a peer-rank gate, and the supporting text and comparison highlight range are
 * both computed from that filtered text, not from the raw comparisonText.
 */
package com.zalvoza.translator.features.learningreport

import kotlin.ranges.IntRange

/**
 * A report highlight anchored on real data, with an optional comparison text
 * that is only shown for peer ranks when the peer comparison is display-eligible.
 */
data class ReportHighlight(
    val value: Double,
    val dataText: String,
    val comparisonText: String?,
    val selectionReason: String,
    val peerComparison: ReportPeerComparison?,
    val dataHighlightText: String? = null,
    val comparisonHighlightText: String? = null,
    val summaryText: String? = null,
) {
    val dataHighlightRange: IntRange?
        get() = reportHighlightRange(
            text = dataText,
            fragment = dataHighlightText,
        )

    val comparisonHighlightRange: IntRange?
        get() = reportHighlightRange(
            text = displayedComparison,
            fragment = comparisonHighlightText,
        )

    val displayedComparison: String?
        get() {
            val comparison = comparisonText ?: return null
            // A peer_rank highlight with no peer comparison is hidden as well, because a null
            // displayEligible is not true. Any other selection reason keeps the comparison as
            // given.
            return if (selectionReason == "peer_rank" && peerComparison?.displayEligible != true) {
                null
            } else {
                comparison
            }
        }

    /**
     * Falls back to summaryText when the comparison is hidden, null or blank, and yields null if
     * the summary is also null or blank.
     */
    val supportingText: String?
        get() = displayedComparison
            ?.takeIf { it.isNotBlank() }
            ?: summaryText?.takeIf { it.isNotBlank() }
}
