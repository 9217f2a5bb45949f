/*
 * A serializable dimension pairing an id and name with its TextbookOption tags.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookDimension(
    val dimensionBizId: String,
    val dimensionName: String,
    val tags: List<TextbookOption>,
)
