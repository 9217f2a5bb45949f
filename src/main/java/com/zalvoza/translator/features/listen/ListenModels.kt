/*
 * Adds tag ordering by sortOrder, and a check that dimensions have loaded with at least one entry.
 */
package com.zalvoza.translator.features.listen

/**
 * 把维度下的标签按 sortOrder 升序排列，sortOrder=null 排到末尾。
 */
fun List<ListenFilterTag>.sortedBySortOrder(): List<ListenFilterTag> =
    sortedWith { a, b ->
        val aOrder = a.sortOrder
        val bOrder = b.sortOrder
        // Two nulls tie and a null sorts after any number, e.g. 2, null, 1 becomes 1, 2, null;
        // ties keep their input order.
        when {
            aOrder == null && bOrder == null -> 0
            aOrder == null -> 1
            bOrder == null -> -1
            else -> aOrder.compareTo(bOrder)
        }
    }

val ListenFilterDimensionsState.hasConfirmableDimensions: Boolean
    get() = this is ListenFilterDimensionsState.Loaded && dimensions.isNotEmpty()
