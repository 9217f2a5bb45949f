/*
 * Abstracts sending an OkHttp request and getting back a speech-synthesis response.
 */
package com.zalvoza.translator.services.tts

import okhttp3.Request

interface TTSHTTPClient {
    suspend fun data(request: Request): TTSHTTPResponse
}
