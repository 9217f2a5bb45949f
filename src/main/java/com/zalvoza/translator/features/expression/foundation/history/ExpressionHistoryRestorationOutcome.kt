/*
 * Result of restoring history: the items, their referenced audio paths, and whether orphan-file
 * cleanup may run.
 */
package com.zalvoza.translator.features.expression.foundation.history

data class ExpressionHistoryRestorationOutcome<Item>(
    val items: List<Item>,
    val referencedAudioPaths: Set<String>,
    val canCleanOrphanAudioFiles: Boolean,
)
