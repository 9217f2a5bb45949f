/*
 * Holds one speech-synthesis HTTP reply: the raw body bytes, the status code, and an optional MIME
 * type and trace ID, with equality that compares the bytes by content.
 */
package com.zalvoza.translator.services.tts

data class TTSHTTPResponse(
    val data: ByteArray,
    val statusCode: Int,
    val mimeType: String? = null,
    val autoarkTraceID: String? = null,
) {
    // Compares the byte payload by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is TTSHTTPResponse &&
            data.contentEquals(other.data) &&
            statusCode == other.statusCode &&
            mimeType == other.mimeType &&
            autoarkTraceID == other.autoarkTraceID

    /**
     * Hashes the byte array by content to match equals, so equal responses get equal hashes; a
     * null field adds 0.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + statusCode
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + (autoarkTraceID?.hashCode() ?: 0)
        return result
    }
}
