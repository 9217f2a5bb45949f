/*
 * Sends correction history problems to the shared persistence logger under fixed area and
 * operation labels, exposed to Java as CorrectionHistoryStoreKt.
 */
@file:JvmName("CorrectionHistoryStoreKt")

package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.shared.observability.AppPersistenceLogger

fun logCorrectionHistoryIssue(message: String) {
    AppPersistenceLogger.logIssue(
        area = "纠错历史",
        operation = "历史操作",
        message = message,
    )
}
