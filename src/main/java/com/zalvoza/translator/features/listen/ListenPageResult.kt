/*
 * Wraps one page of items with flags for whether more pages exist and whether the result was
 * duplicated.
 */
package com.zalvoza.translator.features.listen

data class ListenPageResult<T>(
    val items: List<T>,
    val hasMore: Boolean,
    val duplicated: Boolean,
)
