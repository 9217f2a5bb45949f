/*
 * Two flags given to updatePageContext: app activity and history visibility.
 */
package com.zalvoza.translator.features.expression.shell.presentation

data class ExpressionPageContext(
    val isAppActive: Boolean,
    val isHistoryVisible: Boolean
)
