package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

/** One tag of a filter dimension; every field has a default, so decoding tolerates missing keys. */
@Serializable
internal data class TagDto(
    val tagBizId: String? = null,
    val tagName: String? = null,
    val sortOrder: Int? = null,
)
