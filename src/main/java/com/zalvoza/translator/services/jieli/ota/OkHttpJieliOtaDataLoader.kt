/*
 * Fetches an OTA resource with an HTTP GET and returns the whole body as bytes. The client can be
 * injected and defaults to a new OkHttpClient.
 */
package com.zalvoza.translator.services.jieli.ota

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpJieliOtaDataLoader(
    private val client: OkHttpClient = OkHttpClient(),
) : JieliOtaDataLoading {
    /**
     * The blocking execute call runs on the IO dispatcher. A non-2xx reply throws
     * JieliOtaServiceError.HttpStatus.
     */
    override suspend fun loadData(url: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .build()
        // use closes the response on every path, including the status throw.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw JieliOtaServiceError.HttpStatus(response.code)
            }
            // A reply with no body gives an empty array, not an error.
            response.body?.bytes() ?: ByteArray(0)
        }
    }
}
