/*
 * Serializable textbook choice; sortOrder and pinyin default to null, while common must be given.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookOption(
    val bizId: String,
    val name: String,
    val sortOrder: Int? = null,
    val pinyin: String? = null,
    val common: Boolean,
) {
    /**
     * Alias for bizId with no backing field, so kotlinx serialization leaves it out.
     */
    val id: String
        get() = bizId
}
