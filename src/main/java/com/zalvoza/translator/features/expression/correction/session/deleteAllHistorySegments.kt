/*
 * A suspending helper that clears every correction segment from the given history store.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.persistence.CorrectionHistoryStore

internal suspend fun deleteAllHistorySegments(store: CorrectionHistoryStore) {
    store.deleteAllSegments()
}
