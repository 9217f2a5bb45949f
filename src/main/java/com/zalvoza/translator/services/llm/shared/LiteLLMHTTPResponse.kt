package com.zalvoza.translator.services.llm.shared

import java.util.Arrays

data class LiteLLMHTTPResponse(
    val data: ByteArray,
    val statusCode: Int,
) {
    // Compares the body bytes by content rather than by array identity.
    override fun equals(other: Any?): Boolean =
        other is LiteLLMHTTPResponse && Arrays.equals(data, other.data) && statusCode == other.statusCode

    /**
     * Must stay consistent with equals: the body is hashed by content, then the status is folded
     * in.
     */
    override fun hashCode(): Int = Arrays.hashCode(data) * 31 + statusCode
}
