/*
 * Wraps a dispatcher and a unit as a no-argument callback that sends PlayUnit for that unit.
 */
package com.zalvoza.translator.features.textbooks

internal class PlayUnitCallback(
    private val dispatch: (TextbookDetailAction) -> Unit,
    private val unit: TextbookUnit,
) : () -> Unit {
    override fun invoke() {
        dispatch(TextbookDetailAction.PlayUnit(unit))
    }
}
