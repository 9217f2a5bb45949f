@file:JvmName("CorrectionHistoryStoreKt")

package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.shared.observability.AppPersistenceLogger

/**
 * Sends the message to the shared persistence logger under fixed correction-history labels.
 */
fun logCorrectionHistoryIssue(message: String) {
    AppPersistenceLogger.logIssue(
        domainLabel = "纠错历史",
        operationLabel = "历史操作",
        detail = message,
    )
}
