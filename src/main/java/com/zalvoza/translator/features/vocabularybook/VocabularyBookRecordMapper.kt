/*
 * Converts vocabulary records both ways between the domain form and the flat persistence form. On
 * the way out, the nullable audio object is spread into five nullable columns. On the way in, the
 * audio object is rebuilt from those columns. Timestamps travel as epoch milliseconds. An audio
 * object whose five fields are all null is stored like absent audio, so it reads back as null.
 */
package com.zalvoza.translator.features.vocabularybook

import java.time.Instant

object VocabularyBookRecordMapper {
    /**
     * When audio is null, the safe calls write null to all five audio columns. toEpochMilli drops
     * sub-millisecond precision, so a round trip truncates timestamps.
     */
    fun makePersistenceRecord(record: VocabularyRecord): VocabularyBookRecord {
        return VocabularyBookRecord(
            id = record.id,
            key = record.key,
            word = record.word,
            phonetic = record.phonetic,
            translationSummary = record.translationSummary,
            translationLinesJson = record.translationLinesJson,
            rawEntryJson = record.rawEntryJson,
            audioLocalRelativePath = record.audio?.localRelativePath,
            audioDurationSeconds = record.audio?.durationSeconds,
            audioRemoteUrl = record.audio?.remoteUrl,
            ttsCharacters = record.audio?.ttsCharacters,
            playbackTraceId = record.audio?.playbackTraceId,
            isFavorite = record.isFavorite,
            createdAtEpochMillis = record.createdAt.toEpochMilli(),
            updatedAtEpochMillis = record.updatedAt.toEpochMilli()
        )
    }

    /**
     * Instant.ofEpochMilli reverses the millisecond conversion done by makePersistenceRecord.
     */
    fun makeRecord(record: VocabularyBookRecord): VocabularyRecord {
        return VocabularyRecord(
            id = record.id,
            key = record.key,
            word = record.word,
            phonetic = record.phonetic,
            translationSummary = record.translationSummary,
            translationLinesJson = record.translationLinesJson,
            rawEntryJson = record.rawEntryJson,
            audio = makeAudioMetadata(record),
            isFavorite = record.isFavorite,
            createdAt = Instant.ofEpochMilli(record.createdAtEpochMillis),
            updatedAt = Instant.ofEpochMilli(record.updatedAtEpochMillis)
        )
    }

    // No audio metadata when every audio field is absent
    private fun makeAudioMetadata(record: VocabularyBookRecord): VocabularyAudioMetadata? {
        if (
            record.audioLocalRelativePath == null &&
            record.audioDurationSeconds == null &&
            record.audioRemoteUrl == null &&
            record.ttsCharacters == null &&
            record.playbackTraceId == null
        ) {
            return null
        }

        // Reached when at least one column is set; for example, only remoteUrl present yields
        // metadata with the other four fields null.
        return VocabularyAudioMetadata(
            localRelativePath = record.audioLocalRelativePath,
            durationSeconds = record.audioDurationSeconds,
            remoteUrl = record.audioRemoteUrl,
            ttsCharacters = record.ttsCharacters,
            playbackTraceId = record.playbackTraceId
        )
    }
}
