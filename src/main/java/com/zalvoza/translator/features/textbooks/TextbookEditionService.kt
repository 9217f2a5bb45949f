/*
 * Suspending edition lookup that turns a request into a response or throws TextbookRequestError.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookEditionService {
    @Throws(TextbookRequestError::class)
    suspend fun fetchEditions(request: TextbookEditionRequest): TextbookEditionResponse
}
