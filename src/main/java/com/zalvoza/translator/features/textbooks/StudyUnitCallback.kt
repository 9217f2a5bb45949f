/*
 * A callback object that, when invoked, dispatches a StudyUnit action for the captured unit.
 */
package com.zalvoza.translator.features.textbooks

internal class StudyUnitCallback(
    private val dispatch: (TextbookDetailAction) -> Unit,
    private val unit: TextbookUnit,
) : () -> Unit {
    override fun invoke() {
        dispatch(TextbookDetailAction.StudyUnit(unit))
    }
}
