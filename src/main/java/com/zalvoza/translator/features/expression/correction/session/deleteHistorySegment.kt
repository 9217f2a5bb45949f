/*
 * A suspending helper that deletes one correction segment, by its ID, from the given history
 * store.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.persistence.CorrectionHistoryStore

internal suspend fun deleteHistorySegment(store: CorrectionHistoryStore, segmentID: String) {
    store.deleteSegment(segmentID)
}
