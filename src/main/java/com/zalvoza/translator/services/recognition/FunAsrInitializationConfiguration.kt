/*
 * Credentials and endpoint for connecting to the recognition service; the endpoint falls back to
 * the companion constant unless one is given.
 */
package com.zalvoza.translator.services.recognition

data class FunAsrInitializationConfiguration(
    val apiKey: String,
    val deviceID: String,
    val endpoint: String = CHINA_ENDPOINT,
) {
    companion object {
        const val CHINA_ENDPOINT = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"
    }
}
