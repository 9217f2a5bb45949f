package com.zalvoza.translator.features.expression.shell.components.history

import kotlin.math.max

internal class ExpressionHistoryAutoScrollBehavior(
    private val bottomThresholdPx: Double,
) {
    /**
     * Clamped at zero, so content ending above the viewport bottom counts as at the bottom. For
     * example, 800 - 900 gives 0, not -100.
     */
    fun distanceToBottom(
        contentBottom: Double,
        viewportBottom: Double,
    ): Double = max(0.0, contentBottom - viewportBottom)

    fun shouldAutoScroll(distanceToBottom: Double): Boolean = distanceToBottom <= bottomThresholdPx

    fun <ID> shouldAutoScrollAfterItemsChange(
        oldIDs: List<ID>,
        newIDs: List<ID>,
        didLastItemLayoutChange: Boolean,
        distanceToBottom: Double,
    ): Boolean = if (!shouldAutoScroll(distanceToBottom) || newIDs.isEmpty()) {
        false
    } else if (newIDs.size > oldIDs.size) {
        // Only a pure append scrolls: the old IDs must be an unchanged prefix of the new list.
        newIDs.take(oldIDs.size) == oldIDs
    } else if (newIDs != oldIDs) {
        false
    } else {
        // Same items in the same order scroll only when the last item's layout changed.
        didLastItemLayoutChange
    }

    fun <ID> shouldAutoScrollAfterItemsChangeFromPreviousLayout(
        oldIDs: List<ID>,
        newIDs: List<ID>,
        didLastItemLayoutChange: Boolean,
        previousDistanceToBottom: Double,
    ): Boolean = shouldAutoScrollAfterItemsChange(
        oldIDs = oldIDs,
        newIDs = newIDs,
        didLastItemLayoutChange = didLastItemLayoutChange,
        distanceToBottom = previousDistanceToBottom,
    )

    fun shouldAutoScrollOnInitialItems(itemCount: Int): Boolean = itemCount > 0
}
