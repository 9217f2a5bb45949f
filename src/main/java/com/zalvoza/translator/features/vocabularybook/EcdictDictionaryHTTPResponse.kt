/*
 * Pairs an HTTP status code with the raw response body held as bytes.
 */
package com.zalvoza.translator.features.vocabularybook

data class EcdictDictionaryHTTPResponse(
    val statusCode: Int,
    val body: ByteArray,
)
