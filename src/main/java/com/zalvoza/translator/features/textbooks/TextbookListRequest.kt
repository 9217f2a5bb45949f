/*
 * Serializable optional filters and a cursor, with a page size that is clamped when read.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookListRequest(
    val gradeTagBizId: String? = null,
    val editionTagBizId: String? = null,
    val cursor: String? = null,
    val limit: Int = 20,
) {
    /**
     * Zero or negative limits fall back to 20, and larger ones cap at 100, so 250 gives 100.
     */
    val effectiveLimit: Int
        get() = if (limit <= 0) 20 else limit.coerceAtMost(100)
}
