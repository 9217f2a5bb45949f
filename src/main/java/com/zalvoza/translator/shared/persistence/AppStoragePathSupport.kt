/*
 * Builds the app's storage locations: each one lives under an "ApplicationSupport" folder inside
 * the app files directory, and the store-file and audio-directory helpers append a given name to
 * that folder.
 */
package com.zalvoza.translator.shared.persistence

import android.content.Context
import java.io.File

object AppStoragePathSupport {
    const val defaultApplicationSupportDirectoryName = "ApplicationSupport"

    /**
     * Resolves against Context.filesDir; this only builds a File path and creates nothing on disk.
     */
    fun applicationSupportDirectory(context: Context): File {
        return applicationSupportDirectory(context.filesDir)
    }

    fun applicationSupportDirectory(appFilesDirectory: File): File {
        return File(appFilesDirectory, defaultApplicationSupportDirectoryName)
    }

    fun defaultStoreFile(
        appFilesDirectory: File,
        fileName: String,
    ): File {
        return File(applicationSupportDirectory(appFilesDirectory), fileName)
    }

    fun defaultAudioDirectory(
        appFilesDirectory: File,
        directoryName: String,
    ): File {
        return File(applicationSupportDirectory(appFilesDirectory), directoryName)
    }
}
