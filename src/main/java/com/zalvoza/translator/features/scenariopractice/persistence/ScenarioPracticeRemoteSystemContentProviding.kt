/*
 * Contract for fetching the latest system content remotely; the startup loader treats a null
 * result as nothing to import.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent

interface ScenarioPracticeRemoteSystemContentProviding {
    suspend fun fetchLatestSystemContent(): ScenarioPracticeSystemContent?
}
