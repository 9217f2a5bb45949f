/*
 * Keeps vocabulary records in a plain mutable list and uses the key as each record's identity:
 * upsert, replace and delete all match on key. loadRecords returns a sorted copy, so the list
 * itself stays in insertion order.
 */
package com.zalvoza.translator.features.vocabularybook

import java.time.Instant

internal class InMemoryVocabularyBookStore(
    val records: MutableList<VocabularyRecord> = mutableListOf(),
) : VocabularyBookStore {
    /**
     * Newest updatedAt comes first, and ties fall back to the newest createdAt. For example, of
     * two records updated at the same instant, the one created later is listed first.
     */
    override suspend fun loadRecords(): List<VocabularyRecord> =
        records.sortedWith(
            compareByDescending<VocabularyRecord> { it.updatedAt }
                .thenByDescending { it.createdAt },
        )

    override suspend fun findByKey(key: String): VocabularyRecord? =
        records.firstOrNull { record -> record.key == key }

    override suspend fun upsert(record: VocabularyRecord) {
        // Replacing in place keeps the record's position in the list. When no record has the key,
        // the new record is appended at the end.
        val index = records.indexOfFirst { it.key == record.key }
        if (index >= 0) {
            records[index] = record
        } else {
            records += record
        }
    }

    override suspend fun updateFavorite(key: String, isFavorite: Boolean, updatedAt: Instant) {
        replace(key) { it.copy(isFavorite = isFavorite) }
    }

    override suspend fun updateAudioMetadata(key: String, audio: VocabularyAudioMetadata?, updatedAt: Instant) {
        replace(key) { it.copy(audio = audio, updatedAt = updatedAt) }
    }

    override suspend fun delete(key: String) {
        // Removes every record with this key, not just the first one; an unknown key leaves the
        // list unchanged.
        records.removeAll { it.key == key }
    }

    override suspend fun deleteAll() {
        records.clear()
    }

    /**
     * Records without audio are skipped, and a path shared by several records appears once in the
     * set.
     */
    override suspend fun loadReferencedAudioRelativePaths(): Set<String> =
        records.mapNotNull { it.audio?.localRelativePath }.toSet()

    /**
     * Changes only the first record with this key; when no record matches, the call does nothing.
     */
    private fun replace(key: String, transform: (VocabularyRecord) -> VocabularyRecord) {
        val index = records.indexOfFirst { it.key == key }
        if (index >= 0) {
            records[index] = transform(records[index])
        }
    }
}
