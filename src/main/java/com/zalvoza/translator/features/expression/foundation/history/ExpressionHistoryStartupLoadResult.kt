/*
 * Pairs a possibly absent history store with the items restored at startup.
 */
package com.zalvoza.translator.features.expression.foundation.history

data class ExpressionHistoryStartupLoadResult<Store, Item>(
    val historyStore: Store?,
    val initialItems: List<Item>
)
