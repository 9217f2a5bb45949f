/*
 * Decodes seed JSON into system content, falling back to an empty version-0 set when the supplier
 * returns null or decoding throws.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent
import kotlinx.serialization.json.Json

class ScenarioPracticeSeedLoader(
    private val loadSeedJson: () -> String?,
) {
    private val json = Json {
        // Keys the content type does not declare are skipped instead of failing the whole decode.
        ignoreUnknownKeys = true
    }

    fun load(): ScenarioPracticeSystemContent {
        val seedJson = loadSeedJson() ?: return ScenarioPracticeSystemContent(contentVersion = 0, scenarios = emptyList())
        return runCatching {
            json.decodeFromString<ScenarioPracticeSystemContent>(seedJson)
        }.getOrElse {
            ScenarioPracticeSystemContent(contentVersion = 0, scenarios = emptyList())
        }
    }
}
