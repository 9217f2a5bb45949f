/*
 * Abstracts path existence checks and removal for the audio file remover.
 */
package com.zalvoza.translator.shared.persistence

interface PersistenceAudioFileManaging {
    fun fileExists(path: String): Boolean

    fun removeItem(path: String)
}
