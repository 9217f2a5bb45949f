/*
 * Error for remote content failures; HttpStatus puts the status code into its message.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

sealed class ScenarioPracticeRemoteSystemContentProviderError(message: String) : Exception(message) {
    class HttpStatus(val statusCode: Int) : ScenarioPracticeRemoteSystemContentProviderError("HTTP $statusCode")
}
