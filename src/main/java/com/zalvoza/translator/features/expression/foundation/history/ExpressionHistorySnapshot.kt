/*
 * Raw loaded history: the stored items plus the audio paths they reference, before normalization.
 */
package com.zalvoza.translator.features.expression.foundation.history

internal data class ExpressionHistorySnapshot<Item>(
    val items: List<Item>,
    val referencedAudioPaths: Set<String>,
)
