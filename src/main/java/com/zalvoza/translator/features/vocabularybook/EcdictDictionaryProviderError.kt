/*
 * Sealed errors for dictionary lookups; HttpStatus(404) carries the message "HTTP 404" and, by
 * default, an empty body, while the other two cases are singletons.
 */
package com.zalvoza.translator.features.vocabularybook

internal sealed class EcdictDictionaryProviderError(message: String) : Exception(message) {
    class HttpStatus(
        val statusCode: Int,
        val responseBody: String = ""
    ) : EcdictDictionaryProviderError("HTTP $statusCode")
    data object UnsupportedToken : EcdictDictionaryProviderError("Unsupported token")
    data object Unavailable : EcdictDictionaryProviderError("Dictionary unavailable")
}
