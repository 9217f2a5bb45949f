/*
 * Result of a history deletion: the removed item, the clear-all flag, whether playback stops, and
 * the audio paths to remove.
 */
package com.zalvoza.translator.features.expression.foundation.history

data class ExpressionHistoryDeletionOutcome<ID>(
    val deletedItemID: ID?,
    val clearsAllItems: Boolean,
    val shouldStopPlayback: Boolean,
    val audioPathsToDelete: List<String>
)
