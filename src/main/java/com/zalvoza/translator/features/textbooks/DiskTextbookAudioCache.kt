/*
 * Stores textbook audio on disk and keeps downloads matched to two wanted sets: the playback pair
 * given to schedule, and the retained map filled by enqueue and cachedFile. Each change to those
 * sets ends in reconcileDownloads, which cancels unwanted or re-pointed downloads and starts
 * missing ones. A download holds one of three permits while its HTTP call runs, then clears its
 * own entry and deletes its file if the key is no longer wanted.
 */
package com.zalvoza.translator.features.textbooks

import com.zalvoza.translator.services.audio.cache.AudioFileCache
import com.zalvoza.translator.services.audio.cache.audioCacheSHA256
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 不能直接作文件名的键按 SHA-256 存盘；播放队列最多保留当前及下一句，同时最多进行三个下载。
 */
class DiskTextbookAudioCache(
    directory: File,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : TextbookAudioCaching {
    /**
     * Keys made only of ASCII letters, digits, underscore, dot or dash are used as file names as
     * they are; any other key has the part before its last dot hashed and the extension kept, so
     * "第1课.mp3" becomes "<sha256>.mp3".
     */
    private val cache = AudioFileCache(directory, null, keyFor = { key ->
        if (key.matches(Regex("[A-Za-z0-9_.-]+"))) key else "${key.substringBeforeLast('.')
            .audioCacheSHA256()}.${key.substringAfterLast('.')}"
    })
    private data class Download(val request: TextbookAudioCacheRequest, val call: Call, val job: Job)
    private val downloads = LinkedHashMap<String, Download>()
    private val retained = LinkedHashMap<String, TextbookAudioCacheRequest>()
    private var playbackRequests = emptyList<TextbookAudioCacheRequest>()
    private val permits = Semaphore(3)

    init {
        cache.purgeStalePartials()
    }

    /**
     * Order matters: localFile returns the first format found, so a wav copy wins over an mp3 copy
     * of the same key.
     */
    private val formats = listOf("wav", "mp3", "m4a", "aac", "ogg", "flac", "caf")

    override fun localFile(request: TextbookAudioCacheRequest): String? =
        formats.firstNotNullOfOrNull { format ->
        cache.fileFor("${request.key}.$format")?.absolutePath
    }

    @Synchronized
    override fun schedule(requests: List<TextbookAudioCacheRequest>) {
        // Only the first two distinct keys are kept, and retained entries with those keys are
        // replaced so that a changed URL reaches reconcileDownloads.
        playbackRequests = requests.distinctBy { it.key }.take(2)
        playbackRequests.filter { it.key in retained }.forEach { retained[it.key] = it }
        reconcileDownloads()
    }

    private fun reconcileDownloads() {
        val desired = (playbackRequests.associateBy { it.key } + retained)
        downloads.keys.toList().forEach { key ->
            val download = downloads.getValue(key)
            // A key missing from desired gives null, which never equals a URL, so its download is
            // cancelled as well.
            if (desired[key]?.url != download.request.url) cancel(key)
        }
        desired.values.forEach { request ->
            if (localFile(request) != null || request.key in downloads) return@forEach
            val call = client.newCall(Request.Builder().url(request.url).build())
            // The LAZY start lets the Download record be stored before the coroutine can run.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                var path: String? = null
                // An IOException, including one raised when cancel aborts the call, ends the
                // download with no file.
                try {
                    permits.withPermit {
                        call.execute().use { response ->
                            if (!response.isSuccessful) return@withPermit
                            // A failed response, or a content type that formatFor does not map,
                            // writes nothing; for example, audio/mpeg gives mp3, but text/html is
                            // skipped.
                            val format = formatFor(response.body?.contentType()?.subtype) ?: return@withPermit
                            path = cache.download("${request.key}.$format") { output ->
                                response.body?.byteStream()?.copyTo(output) ?: output.close()
                            } ?: return@withPermit
                        }
                    }
                } catch (e: IOException) {
                } finally {
                    // The identity check stops an old call from removing a newer download for the
                    // same key, and a file whose key left both wanted sets is deleted.
                    synchronized(this@DiskTextbookAudioCache) {
                        if (downloads[request.key]?.call === call) downloads.remove(request.key)
                        val active = (playbackRequests + retained.values).any { it.key == request.key }
                        path?.let { if (!active) File(it).delete() }
                    }
                }
            }
            downloads[request.key] = Download(request, call, job)
            job.start()
        }
    }

    @Synchronized
    override fun enqueue(requests: List<TextbookAudioCacheRequest>) {
        requests.filter { localFile(it) == null }.forEach { retained[it.key] = it }
        reconcileDownloads()
    }

    override suspend fun cachedFile(request: TextbookAudioCacheRequest): String? {
        localFile(request)?.let { return it }
        // The job is read under the lock but joined outside it, because the download's finally
        // block needs that lock; null here means no download was started.
        val job = synchronized(this) { enqueue(listOf(request)); downloads[request.key]?.job }
        job?.join()
        return localFile(request)
    }

    @Synchronized
    override fun invalidate(request: TextbookAudioCacheRequest) {
        retained.remove(request.key)
        cancel(request.key)
        formats.forEach { cache.invalidate("${request.key}.$it") }
    }

    private fun formatFor(value: String?) = when (value?.lowercase()) {
        "wav", "wave", "x-wav", "vnd.wave" -> "wav"
        "mp3", "mpeg", "mpga" -> "mp3"
        "m4a", "mp4", "x-m4a" -> "m4a"
        "aac", "x-aac" -> "aac"
        "ogg", "opus" -> "ogg"
        "flac", "x-flac" -> "flac"
        "caf", "x-caf" -> "caf"
        else -> null
    }

    /**
     * Removing the entry first makes the finishing coroutine's identity check fail, so it leaves
     * the map alone.
     */
    private fun cancel(key: String) { downloads.remove(key)?.let { it.call.cancel(); it.job.cancel() } }

    /**
     * Both wanted sets are emptied first, so any download that still completes deletes its file.
     */
    @Synchronized
    fun close() { retained.clear(); playbackRequests = emptyList(); downloads.keys.toList().forEach(::cancel) }
}
