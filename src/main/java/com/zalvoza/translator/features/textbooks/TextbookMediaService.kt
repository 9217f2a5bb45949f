/*
 * Suspending contract that turns a media request into a response of audio URLs.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookMediaService {
    suspend fun refreshMedia(request: TextbookMediaRequest): TextbookMediaResponse
}
