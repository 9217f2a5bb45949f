/*
 * Copies a bundled raw resource into a files-directory subfolder once and returns the absolute
 * path of the copy, or null if any step throws. The bytes are first written to a uniquely named
 * temporary file in the same directory. That file is then moved over the fixed output name,
 * atomically when the file system allows it. Later calls reuse the existing file unless it is
 * missing or empty. On failure, the output and every file matching the temporary prefix and suffix
 * are deleted.
 */
package com.zalvoza.translator.features.expression.translation

import android.content.Context
import com.zalvoza.translator.R
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ResourceTranslationSensitiveContentSoundResolver(
    context: Context,
    private val outputDirectory: File = File(
        context.filesDir,
        "TranslationFeedbackSounds",
    ),
    private val openRawResource: (Int) -> InputStream = { resourceId ->
        context.resources.openRawResource(resourceId)
    },
) : TranslationSensitiveContentSoundResolving {
    override fun filePath(): String? {
        val outputFile = File(outputDirectory, OUTPUT_FILE_NAME)
        return runCatching {
            outputDirectory.mkdirs()
            // A zero-length output counts as missing, so an empty file left behind is copied again
            // rather than its path returned.
            if (!outputFile.isFile || outputFile.length() == 0L) {
                // Copy into a temporary file first so a partial copy never appears as the output file.
                val temporaryFile = File.createTempFile(
                    "$TEMPORARY_FILE_PREFIX-",
                    TEMPORARY_FILE_SUFFIX,
                    outputDirectory,
                )
                openRawResource(R.raw.realtranslate_illegal_tts_short).use { input ->
                    FileOutputStream(temporaryFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // Creating the temporary file in the output directory keeps the move on one file
                // system, which is what lets ATOMIC_MOVE succeed there.
                try {
                    Files.move(
                        temporaryFile.toPath(),
                        outputFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        temporaryFile.toPath(),
                        outputFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            }
            outputFile.absolutePath
        }.getOrElse {
            // Remove the output and any leftover temporary copies after a failure.
            outputFile.delete()
            // listFiles returns null when the directory cannot be listed, so the safe calls skip
            // temporary-file cleanup in that case.
            outputDirectory.listFiles()
                ?.filter { file ->
                    file.name.startsWith("$TEMPORARY_FILE_PREFIX-") &&
                        file.name.endsWith(TEMPORARY_FILE_SUFFIX)
                }
                ?.forEach(File::delete)
            null
        }
    }

    private companion object {
        const val OUTPUT_FILE_NAME = "realtranslate_illegal_tts_short.mp3"
        const val TEMPORARY_FILE_PREFIX = "realtranslate_illegal_tts_short"
        const val TEMPORARY_FILE_SUFFIX = ".tmp"
    }
}
