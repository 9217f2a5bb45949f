/*
 * Loads bytes from the configured URL through the data loader, decodes them as text and parses
 * that JSON into the system content model.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent
import kotlinx.serialization.json.Json

class HttpScenarioPracticeRemoteSystemContentProvider(
    private val configUrl: String,
    private val dataLoader: ScenarioPracticeRemoteSystemContentDataLoading =
        OkHttpScenarioPracticeRemoteSystemContentDataLoader(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) : ScenarioPracticeRemoteSystemContentProviding {
    override suspend fun fetchLatestSystemContent(): ScenarioPracticeSystemContent {
        val bytes = dataLoader.loadData(configUrl)
        // The default decoder ignores unknown keys, so extra server fields don't break parsing.
        return json.decodeFromString(
            ScenarioPracticeSystemContent.serializer(),
            bytes.decodeToString(),
        )
    }
}
