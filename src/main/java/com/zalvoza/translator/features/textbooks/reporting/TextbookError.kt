/*
 * Error details carried by a batch response; the serialized detail_code key maps to detailCode.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TextbookError(
    val code: String? = null,
    @SerialName("detail_code")
    val detailCode: String? = null,
    val message: String? = null,
)
