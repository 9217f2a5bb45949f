/*
 * Derives grade and edition option lists from named dimensions and reports configuration errors.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

/** Filter dimensions; grade and edition each need exactly one matching dimension. */
@Serializable
data class TextbookFilterOptions(val dimensions: List<TextbookDimension>) {
    /**
     * The grade key is checked before the edition key, so only the first dimension that is missing
     * or duplicated is named.
     */
    val configurationError: String? get() = listOf("年级", "教材版本").firstOrNull { key -> dimensions.count { it.dimensionName == key } != 1 }?.let { "筛选配置异常：需要唯一的“$it”维度" }
    /**
     * singleOrNull gives null for zero or duplicate matches, which yields an empty list.
     */
    val grades: List<TextbookOption> get() = dimensions.singleOrNull { it.dimensionName == "年级" }?.tags ?: emptyList()
    val editions: List<TextbookOption> get() = dimensions.singleOrNull { it.dimensionName == "教材版本" }?.tags ?: emptyList()
}
