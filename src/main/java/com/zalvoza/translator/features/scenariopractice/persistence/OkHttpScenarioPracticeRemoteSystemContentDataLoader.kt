/*
 * Fetches a URL with OkHttp on the IO dispatcher and returns the raw response body as bytes. A
 * non-success status throws HttpStatus carrying the response code.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpScenarioPracticeRemoteSystemContentDataLoader(
    private val client: OkHttpClient = OkHttpClient(),
) : ScenarioPracticeRemoteSystemContentDataLoading {
    override suspend fun loadData(url: String): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw ScenarioPracticeRemoteSystemContentProviderError.HttpStatus(response.code)
            }
            // A response with no body yields an empty array instead of null.
            response.body?.bytes() ?: ByteArray(0)
        }
    }
}
