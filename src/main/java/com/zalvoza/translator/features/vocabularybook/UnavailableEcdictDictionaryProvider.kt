/*
 * Answers every dictionary fetch with failure. It logs an error-level entry that carries the
 * requested token, then throws EcdictDictionaryProviderError.Unavailable, so it never returns an
 * entry.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel

object UnavailableEcdictDictionaryProvider : EcdictDictionaryProviding {
    override suspend fun fetchEntry(token: String): VocabularyFetchedEntry {
        logVocabularyDictionary(
            level = AppLogLevel.Error,
            name = "生词本词典配置缺失",
            message = "PublicBucketBaseURL为空，无法派生词典地址",
            fields = listOf(
                AppLogField.string("词典词元", token),
            ),
        )
        throw EcdictDictionaryProviderError.Unavailable
    }
}
