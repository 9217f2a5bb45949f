/*
 * Suspend lambda that clears every segment from whichever history store is passed to it.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryStore

internal val deleteAllSegmentsWorkflow: suspend (TranslationHistoryStore) -> Unit =
    { store -> store.deleteAllSegments() }
