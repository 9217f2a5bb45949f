/*
 * Contract for loading and saving one integer content version.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

interface ScenarioPracticeContentVersionStoring {
    suspend fun loadContentVersion(): Int?

    suspend fun saveContentVersion(version: Int)
}
