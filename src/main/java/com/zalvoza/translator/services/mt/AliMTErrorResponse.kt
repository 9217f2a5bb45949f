/*
 * Decodes error-reply JSON; absent "Code" or "Message" keys decode as null.
 */
package com.zalvoza.translator.services.mt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AliMTErrorResponse(
    @SerialName("Code")
    val code: String? = null,
    @SerialName("Message")
    val message: String? = null,
)
