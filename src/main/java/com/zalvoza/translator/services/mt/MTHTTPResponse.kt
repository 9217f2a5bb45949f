package com.zalvoza.translator.services.mt

data class MTHTTPResponse(
    val data: ByteArray,
    val statusCode: Int
) {
    // Compares the payload by content rather than by array reference.
    override fun equals(other: Any?): Boolean =
        other is MTHTTPResponse && data.contentEquals(other.data) && statusCode == other.statusCode

    /**
     * Uses the content hash so that responses equal by equals also hash equally.
     */
    override fun hashCode(): Int = data.contentHashCode() * 31 + statusCode
}
