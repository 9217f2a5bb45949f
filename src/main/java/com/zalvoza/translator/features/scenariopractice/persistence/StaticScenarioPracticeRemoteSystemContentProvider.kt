/*
 * Serves fixed system content: every fetchLatestSystemContent call returns the same instance
 * passed to the constructor, with no fetching involved.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent

/** 远程系统内容提供者的静态实现，始终返回构造时传入的内容。 */
class StaticScenarioPracticeRemoteSystemContentProvider(
    private val content: ScenarioPracticeSystemContent
) : ScenarioPracticeRemoteSystemContentProviding {
    override suspend fun fetchLatestSystemContent(): ScenarioPracticeSystemContent = content
}
