/*
 * Carries the envelope's error details (code, detail_code and message), each defaulting to null
 * when its JSON key is absent.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ListeningEnvelopeError(
    val code: String? = null,
    @SerialName("detail_code") val detailCode: String? = null,
    val message: String? = null,
)
