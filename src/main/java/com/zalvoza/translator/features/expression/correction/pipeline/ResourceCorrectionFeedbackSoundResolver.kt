/*
 * Copies a feedback sound's raw resource into app storage on first request and returns the file's
 * absolute path. A result code is mapped to a sound, and the resource is streamed into a temporary
 * file in the output directory. That file is then moved onto the final name, so a partly written
 * copy never carries it. Any failure returns null and removes the files involved.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

import android.content.Context
import java.io.File
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ResourceCorrectionFeedbackSoundResolver(
    context: Context,
    private val outputDirectory: File = File(context.filesDir, "CorrectionFeedbackSounds"),
    private val openRawResource: (Int) -> InputStream = { resourceID ->
        context.resources.openRawResource(resourceID)
    },
) : CorrectionFeedbackSoundResolving {
    override fun filePath(forResult: Int): String? {
        // Unknown codes return null before any file work happens.
        val sound = CorrectionFeedbackSound.fromResult(forResult) ?: return null
        val destination = File(outputDirectory, sound.fileName)

        return runCatching {
            outputDirectory.mkdirs()
            // An existing non-empty file is reused as it is, while a missing or empty one is
            // copied again.
            if (!destination.isFile || destination.length() == 0L) {
                // The temporary name starts with the sound's file name and a dash, which the
                // failure cleanup below matches.
                val temporary = File.createTempFile("${sound.fileName}-", ".tmp", outputDirectory)
                openRawResource(sound.resourceID).use { input ->
                    temporary.outputStream().use { output -> input.copyTo(output) }
                }
                try {
                    // An atomic replace means the destination holds either the old file or the
                    // complete new one.
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (e: AtomicMoveNotSupportedException) {
                    // The filesystem cannot move atomically, so fall back to a plain replace.
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            }
            destination.absolutePath
        }.onFailure {
            destination.delete()
            // listFiles returns null when the directory cannot be listed, which skips the sweep.
            outputDirectory.listFiles()
                ?.filter { file ->
                    file.name.startsWith("${sound.fileName}-") && file.name.endsWith(".tmp")
                }
                ?.forEach(File::delete)
        }.getOrNull()
    }
}
