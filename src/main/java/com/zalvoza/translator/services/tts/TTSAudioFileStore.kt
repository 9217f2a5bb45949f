package com.zalvoza.translator.services.tts

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Keeps synthesized audio as files in one directory. Each store gets a new file, named after the
 * item, so a later synthesis of the same item never overwrites audio that may still be playing.
 * The bytes go to a temporary file first, which is then renamed, so no half-written file is seen.
 */
class TTSAudioFileStore(
    private val directory: File,
) : TTSAudioFileStoring {
    @Throws(IOException::class)
    override fun storeAudio(data: ByteArray, itemID: String, suggestedFileExtension: String): TTSStoredAudioFile {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("无法创建语音合成音频目录: ${directory.path}")
        }
        val extension = suggestedFileExtension.trim().trimStart('.').ifEmpty { "audio" }
        val baseName = "${safeName(itemID)}-${UUID.randomUUID()}"
        val temporary = File(directory, "$baseName.part")
        val destination = File(directory, "$baseName.$extension")
        try {
            temporary.writeBytes(data)
            if (!temporary.renameTo(destination)) {
                throw IOException("无法保存语音合成音频: ${destination.path}")
            }
        } finally {
            temporary.delete()
        }
        return TTSStoredAudioFile(
            fileURL = destination.absolutePath,
            fileSizeBytes = destination.length(),
        )
    }

    private fun safeName(itemID: String): String =
        itemID.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64).ifEmpty { "tts" }

    companion object {
        const val defaultDirectoryName = "TTSAudio"

        fun defaultIn(applicationFilesDirectory: File): TTSAudioFileStore =
            TTSAudioFileStore(File(applicationFilesDirectory, defaultDirectoryName))
    }
}
