package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

/** Selected filter stored as optional tag identifiers. */
@Serializable
data class TextbookFilter(
    val gradeId: String? = null,
    val editionId: String? = null,
)
