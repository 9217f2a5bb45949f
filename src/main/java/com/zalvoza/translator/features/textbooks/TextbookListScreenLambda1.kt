/*
 * Two-argument function object that holds every value the textbook list screen needs and forwards
 * them, followed by a composer and an int, to textbookListScreenLambda1, returning whatever that
 * call returns.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.Composer
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting

class TextbookListScreenLambda1(val onDismiss: () -> Unit, val state: TextbookListState, val editionService: TextbookEditionService, val detailService: TextbookDetailService, val onSelect: (String, Boolean) -> Unit, val wordsService: TextbookWordsService, val onFilter: (String) -> Unit, val favoriteService: TextbookFavoriteService, val audioPlayback: TextbookAudioPlayback, val onRefresh: () -> Unit, val deviceSession: TextbookDeviceSession, val readinessPresenter: JieliDeviceReadinessPresenting, val reporting: TextbookLearningReporting, val mode: Int, val position: Int, val count: Int) : Function2<Any?, Any?, Any?> {
    public override fun invoke(p1: Any?, p2: Any?): Any? {
        // The casts assume the first argument is a Composer and the second a non-null Int, so any
        // other types make invoke throw before the call is made.
        return textbookListScreenLambda1(onDismiss, state, editionService, detailService, onSelect, wordsService, onFilter, favoriteService, audioPlayback, onRefresh, deviceSession, readinessPresenter, reporting, mode, position, count, p1 as Composer, p2 as Int)
    }
}
