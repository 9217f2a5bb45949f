/*
 * A function object that writes each message it receives to the correction history issue log.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.persistence.logCorrectionHistoryIssue

internal object CorrectionIssueLogger : (String) -> Unit {
    override fun invoke(message: String) {
        logCorrectionHistoryIssue(message)
    }
}
