/*
 * Adds a token to the vocabulary book in stages: it turns the token into a dictionary key, stops
 * when the store already holds that key, fetches the dictionary entry, and saves a record without
 * audio. It then asks the TTS service for audio and saves the record a second time with that
 * metadata. A failed fetch or first save maps to a VocabularyAddOutcome. After the first save
 * succeeds, a failed synthesis or second save is only logged, and the outcome is still Added. The
 * clock and the id generator are injected, so records can be built with fixed values.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.services.tts.TTSRequest
import com.zalvoza.translator.services.tts.TTSServiceProtocol
import com.zalvoza.translator.services.tts.TTSSynthesis
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import java.time.Instant
import java.util.UUID

class VocabularyAddService(
    private val store: VocabularyBookStore,
    private val dictionaryProvider: EcdictDictionaryProviding,
    private val ttsService: TTSServiceProtocol,
    private val now: () -> Instant = { Instant.now() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
) : VocabularyWordAdding {
    // Delegates to add, so callers through VocabularyWordAdding and direct callers share one path.
    override suspend fun addVocabularyWord(token: String): VocabularyAddOutcome = add(token)

    suspend fun add(token: String): VocabularyAddOutcome {
        // A token with no lookup key ends early as UnsupportedToken, before any store or
        // dictionary access.
        val key = EcdictLookupKey.from(token) ?: return VocabularyAddOutcome.UnsupportedToken
        // The duplicate check uses the derived key, so tokens that yield the same key count as the
        // same word.
        if (store.findByKey(key.key) != null) {
            return VocabularyAddOutcome.AlreadyExists
        }
        val entry = try {
            dictionaryProvider.fetchEntry(key.key)
        } catch (_: EcdictDictionaryProviderError.UnsupportedToken) {
            return VocabularyAddOutcome.UnsupportedToken
        } catch (_: Throwable) {
            return VocabularyAddOutcome.DictionaryFailed
        }
        // One clock read feeds both timestamps, so createdAt and updatedAt start equal.
        val current = now()
        val record = VocabularyRecord(
            id = idProvider(),
            entry = entry.entry,
            rawEntryJson = entry.rawJson,
            audio = null,
            isFavorite = false,
            createdAt = current,
            updatedAt = current,
        )
        // The record is saved before TTS runs, so the word is kept even when synthesis later
        // fails.
        try {
            store.upsert(record)
        } catch (error: Throwable) {
            logVocabularyAdd(
                level = AppLogLevel.Error,
                name = "加入生词本保存失败",
                message = "词典JSON获取成功，但本地数据库保存失败",
                fields = listOf(
                    AppLogField.string("词典Key", record.key),
                    AppLogField.string("单词", record.word),
                    AppLogField.payloadLength("词典JSON长度", entry.rawJson.length),
                ) + AppLogField.errorSummary(error),
            )
            // A failed first save returns DictionaryFailed even though the fetch succeeded; only
            // the log entry tells the two apart.
            return VocabularyAddOutcome.DictionaryFailed
        }
        // A null from synthesizeAudio means the record from the first save, without audio, is the
        // result.
        val audioMetadata = synthesizeAudio(record) ?: return VocabularyAddOutcome.Added(record)
        // updatedAt gets a fresh clock read, so it can be later than createdAt.
        val updatedRecord = record.copy(audio = audioMetadata, updatedAt = now())
        try {
            store.upsert(updatedRecord)
        } catch (error: Throwable) {
            logVocabularyAdd(
                level = AppLogLevel.Error,
                name = "加入生词本音频信息保存失败",
                message = "词条已保存，但TTS音频元数据写入数据库失败",
                fields = listOf(
                    AppLogField.string("词典Key", record.key),
                    AppLogField.string("单词", record.word),
                    AppLogField.string("音频相对路径", audioMetadata.localRelativePath),
                ) + AppLogField.errorSummary(error),
            )
            // Returns the record from the first save, without audio, since the audio metadata was
            // not written.
            return VocabularyAddOutcome.Added(record)
        }
        return VocabularyAddOutcome.Added(updatedRecord)
    }

    private suspend fun synthesizeAudio(record: VocabularyRecord): VocabularyAudioMetadata? {
        return try {
            // The item id is the key with a prefix, e.g. key apple gives vocabulary-apple. The
            // text is the entry's word, and the target language is fixed to en.
            ttsService.synthesize(
                TTSRequest(
                    itemID = "vocabulary-${record.key}",
                    text = record.word,
                    targetLanguage = "en",
                ),
            ).toAudioMetadata()
        } catch (error: Throwable) {
            logVocabularyAdd(
                level = AppLogLevel.Error,
                name = "生词本TTS请求失败",
                message = "生词本词条TTS合成失败",
                fields = listOf(
                    AppLogField.string("词典Key", record.key),
                    AppLogField.string("单词", record.word),
                ) + AppLogField.errorSummary(error),
            )
            // Null tells add to skip the second save.
            null
        }
    }

    private fun TTSSynthesis.toAudioMetadata(): VocabularyAudioMetadata =
        VocabularyAudioMetadata(
            localRelativePath = audioFile.fileURL.toVocabularyRelativePath(),
            durationSeconds = durationSeconds,
            remoteUrl = audioRemoteURL,
            ttsCharacters = characters,
            playbackTraceId = playbackTraceID,
        )

    // Keeps the path from the VocabularyAudio directory on, or just the file name otherwise.
    private fun String.toVocabularyRelativePath(): String {
        // Backslashes become slashes first, so Windows-style paths also match the marker.
        val normalized = replace('\\', '/')
        val marker = "/VocabularyAudio/"
        // lastIndexOf takes the last occurrence when the marker appears more than once.
        val index = normalized.lastIndexOf(marker)
        return if (index >= 0) {
            // index + 1 drops the leading slash, e.g. C:\data\VocabularyAudio\a.mp3 becomes
            // VocabularyAudio/a.mp3.
            normalized.substring(index + 1)
        } else {
            // Without the marker only the file name remains, e.g. /tmp/x.mp3 becomes x.mp3.
            normalized.substringAfterLast('/')
        }
    }
}
