/*
 * Confirms the history deletion request directly by invoking its confirmAction, without asking
 * anything here.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest

internal suspend fun awaitHistoryDeletionConfirmation(request: ExpressionHistoryDeletionRequest) {
    request.confirmAction()
}
