/*
 * Suspend lambda that deletes one segment, by its id, from the history store passed to it.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryStore

internal val deleteSegmentWorkflow: suspend (TranslationHistoryStore, String) -> Unit =
    { store, segmentId -> store.deleteSegment(segmentId) }
