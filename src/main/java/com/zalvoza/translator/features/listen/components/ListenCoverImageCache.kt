/*
 * Keeps decoded cover bitmaps in an LRU map keyed by URL, bounded by total byte size, and merges
 * concurrent loads of the same URL into one. Callers can read synchronously with get, or call
 * loadOrReuse, which returns a cached bitmap, waits on a load already pending for that URL, or
 * runs the given loader and caches any non-null result. Both maps live in a single process-wide
 * object.
 */
package com.zalvoza.translator.features.listen.components

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

internal object ListenCoverImageCache {
    // Sized in bytes, up to an eighth of the maximum heap.
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    ) {
        // Counting each entry by its byte count makes the limit a byte budget; with a 256 MB
        // maximum heap the cache holds about 32 MB of pixels.
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.byteCount
        }
    }

    // Pending loads per URL, so concurrent requests for the same cover share one load.
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<Bitmap?>>()

    fun get(url: String): ImageBitmap? {
        return cache[url]?.takeIf { bitmap -> !bitmap.isRecycled }?.asImageBitmap()
    }

    fun put(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }

    suspend fun loadOrReuse(
        url: String,
        loader: suspend () -> Bitmap?,
    ): Bitmap? {
        cache[url]?.takeIf { bitmap -> !bitmap.isRecycled }?.let { return it }

        val deferred = CompletableDeferred<Bitmap?>()
        // putIfAbsent lets exactly one caller per URL run the loader, while later callers get that
        // caller's deferred and wait for its result.
        val existing = inFlight.putIfAbsent(url, deferred)
        if (existing != null) {
            return existing.await()
        }

        return try {
            loader()?.also { bitmap ->
                cache.put(url, bitmap)
            }.also { bitmap ->
                deferred.complete(bitmap)
            }
        } catch (cause: Throwable) {
            // Waiting callers get null instead of waiting forever when the loader throws, and the
            // exception still reaches the caller that ran it.
            deferred.complete(null)
            throw cause
        } finally {
            inFlight.remove(url)
        }
    }
}
