/*
 * Holds one run of sentence text and whether it is drawn highlighted.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

data class ScenarioPracticeHighlightedTextSegment(
    val text: String,
    val isHighlighted: Boolean
)
