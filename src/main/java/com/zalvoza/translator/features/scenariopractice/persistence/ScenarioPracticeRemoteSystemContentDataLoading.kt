/*
 * Suspending contract that fetches the raw bytes found at a URL.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

interface ScenarioPracticeRemoteSystemContentDataLoading {
    suspend fun loadData(url: String): ByteArray
}
