/*
 * Describes a confirmation prompt for deleting history: the texts to show and a suspend action to
 * run once the user confirms. The companion factories fill in fixed texts for deleting one record
 * or all records, and both use the same confirm label.
 */
package com.zalvoza.translator.features.expression.shell.components.history

data class ExpressionHistoryDeletionRequest(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val confirmAction: suspend () -> Unit,
) {
    companion object {
        fun deleteRecord(confirmAction: suspend () -> Unit): ExpressionHistoryDeletionRequest =
            ExpressionHistoryDeletionRequest(
                title = "删除记录",
                message = "确认删除这条记录吗，删除后无法找回？",
                confirmTitle = "删除",
                confirmAction = confirmAction,
            )

        fun deleteAll(confirmAction: suspend () -> Unit): ExpressionHistoryDeletionRequest =
            ExpressionHistoryDeletionRequest(
                title = "删除全部记录",
                message = "确认删除全部记录吗，删除后无法找回？",
                confirmTitle = "删除",
                confirmAction = confirmAction,
            )
    }
}
