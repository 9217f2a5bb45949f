/*
 * Report textbook data. books groups the units by textbookId on every access, with books in
 * first-seen order.
 */
package com.zalvoza.translator.features.learningreport

data class ReportTextbook(val visible: Boolean, val viewedWordCount: Int, val units: List<ReportTextbookUnit>) {
    val books: List<List<ReportTextbookUnit>> get() = units.groupBy { it.textbookId }.values.toList()
}
