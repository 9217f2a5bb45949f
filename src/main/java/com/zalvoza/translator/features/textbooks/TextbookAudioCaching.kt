/*
 * Audio cache contract: cachedFile queues the request through enqueue, which by default just calls
 * schedule, then immediately returns localFile's answer, which may be null.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookAudioCaching {
    suspend fun cachedFile(request: TextbookAudioCacheRequest): String? {
        enqueue(listOf(request))
        return localFile(request)
    }

    fun localFile(request: TextbookAudioCacheRequest): String?

    fun schedule(requests: List<TextbookAudioCacheRequest>)

    fun invalidate(request: TextbookAudioCacheRequest)

    fun enqueue(requests: List<TextbookAudioCacheRequest>) {
        schedule(requests)
    }
}
