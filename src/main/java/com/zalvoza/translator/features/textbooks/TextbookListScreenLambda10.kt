/*
 * Two-argument function object that holds the screen's values and forwards them, followed by a
 * composer and an int, to textbookListScreenLambda10; it captures a TextbookService where the
 * Lambda1 variant captures a TextbookListState.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.Composer
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting

class TextbookListScreenLambda10(val onDismiss: () -> Unit, val service: TextbookService, val editionService: TextbookEditionService, val detailService: TextbookDetailService, val onSelect: (String, Boolean) -> Unit, val wordsService: TextbookWordsService, val onFilter: (String) -> Unit, val favoriteService: TextbookFavoriteService, val audioPlayback: TextbookAudioPlayback, val onRefresh: () -> Unit, val deviceSession: TextbookDeviceSession, val readinessPresenter: JieliDeviceReadinessPresenting, val reporting: TextbookLearningReporting, val mode: Int, val position: Int, val count: Int) : Function2<Any?, Any?, Any?> {
    public override fun invoke(p1: Any?, p2: Any?): Any? {
        // As in Lambda1, the first argument must be a Composer and the second a non-null Int, or
        // the casts throw.
        return textbookListScreenLambda10(onDismiss, service, editionService, detailService, onSelect, wordsService, onFilter, favoriteService, audioPlayback, onRefresh, deviceSession, readinessPresenter, reporting, mode, position, count, p1 as Composer, p2 as Int)
    }
}
