/*
 * Downloads an image over HTTP with one shared OkHttp client and decodes it into a Bitmap on the
 * IO dispatcher, turning each handled failure into null instead of an exception.
 */
package com.zalvoza.translator.features.listen.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal object ListenCoverImageLoader {
    private val client = OkHttpClient()

    suspend fun load(url: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val stream = response.body?.byteStream() ?: return@withContext null
                    stream.use(BitmapFactory::decodeStream)
                }
            } catch (_: IOException) {
                null
            } catch (_: IllegalArgumentException) {
                // The request builder throws this for a URL it cannot parse.
                null
            }
        }
    }
}
