/*
 * Serializable error body with three required fields; the JSON key detail_code maps to detailCode.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TextbookBusinessError(
    val code: String,
    @SerialName("detail_code")
    val detailCode: String,
    val message: String
)
