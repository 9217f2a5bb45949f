/*
 * Downloads dictionary data as raw bytes with OkHttp on the IO dispatcher, and turns any
 * unsuccessful reply into a typed provider error.
 */
package com.zalvoza.translator.features.vocabularybook

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpEcdictDictionaryDataLoader(
    private val client: OkHttpClient = OkHttpClient(),
) : EcdictDictionaryDataLoading {
    override suspend fun loadData(url: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .build()
        // use closes the response on both the returning and the throwing path. The body is read
        // before the status check, or taken as empty when missing, so the error can carry its
        // text.
        client.newCall(request).execute().use { response ->
            val body = response.body?.bytes() ?: ByteArray(0)
            if (!response.isSuccessful) {
                throw EcdictDictionaryProviderError.HttpStatus(
                    statusCode = response.code,
                    responseBody = body.decodeToString(),
                )
            }
            body
        }
    }
}
