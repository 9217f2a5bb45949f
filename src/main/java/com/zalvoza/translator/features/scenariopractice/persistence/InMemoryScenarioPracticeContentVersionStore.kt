/*
 * Keeps the content version in memory and records every saved value in order, so callers can
 * inspect the save history.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

class InMemoryScenarioPracticeContentVersionStore(
    initialVersion: Int? = null,
) : ScenarioPracticeContentVersionStoring {
    private var version: Int? = initialVersion
    val savedVersions: MutableList<Int> = mutableListOf()

    override suspend fun loadContentVersion(): Int? = version

    override suspend fun saveContentVersion(version: Int) {
        this.version = version
        savedVersions += version
    }
}
