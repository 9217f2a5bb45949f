/*
 * Sends an OkHttp Request, suspending until an MTHTTPResponse is available.
 */
package com.zalvoza.translator.services.mt

import okhttp3.Request

interface AliMTLanguageDetectionHTTPClient {
    suspend fun data(request: Request): MTHTTPResponse
}
