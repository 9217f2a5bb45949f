/*
 * Holds one card's display-ready text and flags; each statistic is split into a separate value
 * string and label string, and the minute statistic also carries a prefix.
 */
package com.zalvoza.translator.features.scenariopractice.components.list

data class ScenarioPracticeCardPresentation(
    val title: String,
    val description: String,
    val sentenceValueText: String,
    val sentenceLabelText: String,
    val wordValueText: String,
    val wordLabelText: String,
    val minutePrefixText: String,
    val minuteValueText: String,
    val minuteLabelText: String,
    val isUnread: Boolean,
    val showsAIBadge: Boolean,
    val isPinned: Boolean,
    val pinActionText: String,
    val contextPinActionText: String,
    val canDelete: Boolean,
)
