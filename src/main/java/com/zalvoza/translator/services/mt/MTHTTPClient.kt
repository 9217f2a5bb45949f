/*
 * Declares one suspending call that sends an OkHttp Request and returns the body bytes with the
 * status code.
 */
package com.zalvoza.translator.services.mt

import okhttp3.Request

interface MTHTTPClient {
    suspend fun data(request: Request): MTHTTPResponse
}
