/*
 * Chooses how to populate system scenarios at start. When local system scenarios exist, remote
 * content is imported only if its version is newer. Otherwise a remote import is forced, and seed
 * content is used if that import does not succeed. Each successful import saves the content's
 * version so later starts can compare against it.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent
import java.util.concurrent.CancellationException

class ScenarioPracticeStartupLoader(
    private val repository: ScenarioPracticeRepository,
    private val seedLoader: suspend () -> ScenarioPracticeSystemContent,
    private val remoteContentProvider: ScenarioPracticeRemoteSystemContentProviding?,
    private val contentVersionStore: ScenarioPracticeContentVersionStoring,
) {
    suspend fun start() {
        if (repository.hasLocalSystemScenarios()) {
            importRemoteContent(forceImport = false)
        } else if (!importRemoteContent(forceImport = true)) {
            importSeedContent()
        }
    }

    // Without forceImport, remote content is imported only when its version is newer than the stored one.
    private suspend fun importRemoteContent(forceImport: Boolean): Boolean {
        return try {
            val remoteContent = remoteContentProvider?.fetchLatestSystemContent() ?: return false
            val localVersion = contentVersionStore.loadContentVersion() ?: 0
            if (!forceImport && remoteContent.contentVersion <= localVersion) {
                return false
            }
            repository.importSystemContent(remoteContent)
            contentVersionStore.saveContentVersion(remoteContent.contentVersion)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun importSeedContent() {
        val seedContent = seedLoader()
        // An empty seed is not imported and no version is saved, so a later start takes the forced
        // remote path again while no local system scenarios exist.
        if (seedContent.scenarios.isEmpty()) {
            return
        }
        repository.importSystemContent(seedContent)
        contentVersionStore.saveContentVersion(seedContent.contentVersion)
    }
}
