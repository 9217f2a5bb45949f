/*
 * Implements the audio file contract on plain path strings using java.io.File.
 */
package com.zalvoza.translator.shared.persistence

import java.io.File
import java.io.IOException

object JavaPersistenceAudioFileManager : PersistenceAudioFileManaging {
    override fun fileExists(path: String): Boolean = File(path).exists()

    override fun removeItem(path: String) {
        val file = File(path)
        // A false result throws only if the path still exists, so a path that is already missing
        // passes quietly.
        if (!file.deleteRecursively()) {
            if (file.exists()) {
                throw IOException(
                    "Failed to delete audio file at path: $path",
                )
            }
        }
    }
}
