/*
 * Models a serializable listen error with an optional code, detail code and message.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, and the JSON key detail_code fills detailCode.
 */
@Serializable
data class ListenError(
    val code: String? = null,
    @SerialName("detail_code")
    val detailCode: String? = null,
    val message: String? = null
)
