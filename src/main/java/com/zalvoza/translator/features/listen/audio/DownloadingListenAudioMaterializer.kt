/*
 * Downloads a track's audio into the cache once and returns the cached file. materialize checks
 * the cache without locking, then takes a coroutine mutex for that track id and checks again, so a
 * caller that waited behind a finished download reuses its file. Otherwise it streams the HTTP
 * body into the temp file handed over by cache.write on the IO dispatcher.
 */
package com.zalvoza.translator.features.listen.audio

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadingListenAudioMaterializer(
    private val cache: ListenAudioCache,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()
) : ListenAudioMaterializing {
    /**
     * Locks are keyed by track id, so different tracks download in parallel while callers for the
     * same track queue.
     */
    private val perTrackLocks = ConcurrentHashMap<String, Mutex>()

    override fun cachedFile(trackId: String): File? = cache.fileFor(trackId)

    override suspend fun materialize(trackId: String, remoteUrl: String): File {
        cache.fileFor(trackId)?.let { return it }
        val lock = perTrackLocks.getOrPut(trackId) { Mutex() }
        return lock.withLock {
            // Another caller may have finished the download while we waited for the lock.
            cache.fileFor(trackId)?.let { return@withLock it }
            withContext(Dispatchers.IO) {
                cache.write(trackId) { tempFile ->
                    val request = Request.Builder().url(remoteUrl).build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        val body = response.body ?: throw IOException("empty body")
                        FileOutputStream(tempFile).use { output -> body.byteStream().copyTo(output) }
                    }
                }
            }
        }
    }

    override fun invalidate(trackId: String) {
        cache.invalidate(trackId)
    }
}
