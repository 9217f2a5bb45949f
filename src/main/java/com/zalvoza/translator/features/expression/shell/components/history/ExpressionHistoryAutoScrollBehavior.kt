/*
 * Decides whether the expression history list should scroll to its bottom, using pixel distances
 * and the before-and-after item lists. distanceToBottom measures the gap and shouldAutoScroll
 * compares it with the threshold. shouldScrollAfterUpdate turns the items into keys and a
 * last-item layout flag, then hands them to shouldAutoScrollAfterItemsChange. The only state is
 * the threshold, so callers supply the previous items and distance on every call.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import kotlin.math.max

internal class ExpressionHistoryAutoScrollBehavior(
    private val bottomThresholdPx: Double,
) {
    /**
     * Negative gaps clamp to zero. For example, contentBottom 800 with viewportBottom 900 gives 0,
     * not -100.
     */
    fun distanceToBottom(
        contentBottom: Double,
        viewportBottom: Double,
    ): Double = max(0.0, contentBottom - viewportBottom)

    /**
     * The comparison is inclusive, so a distance exactly equal to bottomThresholdPx still counts
     * as being at the bottom.
     */
    fun shouldAutoScroll(distanceToBottom: Double): Boolean = distanceToBottom <= bottomThresholdPx

    /**
     * Scrolls only when near the bottom and newIDs is non-empty. A longer list scrolls only if the
     * old IDs are its unchanged prefix: [a,b] to [a,b,c] yes, [x,b,c] no. A list of equal or
     * shorter length scrolls only if the IDs are identical and the last item's layout changed.
     */
    fun <ID> shouldAutoScrollAfterItemsChange(
        oldIDs: List<ID>,
        newIDs: List<ID>,
        didLastItemLayoutChange: Boolean,
        distanceToBottom: Double,
    ): Boolean = if (!shouldAutoScroll(distanceToBottom) || newIDs.isEmpty()) {
        false
    } else if (newIDs.size > oldIDs.size) {
        newIDs.take(oldIDs.size) == oldIDs
    } else if (newIDs != oldIDs) {
        false
    } else {
        didLastItemLayoutChange
    }

    /**
     * Applies the same rules as shouldAutoScrollAfterItemsChange, but with the distance taken from
     * the layout before the update.
     */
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

    /**
     * Any non-empty first batch scrolls; an empty one does not.
     */
    fun shouldAutoScrollOnInitialItems(itemCount: Int): Boolean = itemCount > 0

    /**
     * The first rendered items always scroll; later updates follow shouldAutoScrollAfterItemsChange,
     * where the last item's layout changed when both lists end in the same item and it is no longer
     * layout-equivalent.
     */
    fun <Item, ID> shouldScrollAfterUpdate(
        previousItems: List<Item>,
        renderedItems: List<Item>,
        itemKey: (Item) -> ID,
        isLayoutEquivalent: (oldItem: Item, newItem: Item) -> Boolean,
        distanceToBottom: Double,
    ): Boolean {
        // An empty previous list counts as the first render, so the distance check is skipped
        // entirely.
        if (previousItems.isEmpty()) {
            return shouldAutoScrollOnInitialItems(renderedItems.size)
        }
        val oldLast = previousItems.last()
        val newLast = renderedItems.lastOrNull()
        // If renderedItems is empty or the last keys differ, the layout flag is false and the key
        // comparison alone decides.
        return shouldAutoScrollAfterItemsChange(
            oldIDs = previousItems.map(itemKey),
            newIDs = renderedItems.map(itemKey),
            didLastItemLayoutChange = newLast != null && itemKey(oldLast) == itemKey(newLast) &&
                !isLayoutEquivalent(oldLast, newLast),
            distanceToBottom = distanceToBottom,
        )
    }
}
