/*
 * Turns a feedback sound into a filesystem path by copying its bundled raw resource once into a
 * files directory and reusing that copy afterwards. Both the directory and the resource opener can
 * be injected; by default they use the app's filesDir and resources. Every failure is reported as
 * a null path rather than an exception.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import android.content.Context
import com.zalvoza.translator.R
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** 基于 Android 资源的情景练习反馈音效解析器，从 res/raw 复制音频到应用文件目录。 */
class ResourceScenarioPracticeFeedbackSoundResolver(
    context: Context,
    private val outputDirectory: File =
        File(context.filesDir, "ScenarioPracticeFeedbackSounds"),
    private val openRawResource: (Int) -> InputStream = {
        context.resources.openRawResource(it)
    }
) : ScenarioPracticeFeedbackSoundResolving {

    override fun filePath(forSound: ScenarioPracticeFeedbackSound): String? {
        return try {
            outputDirectory.mkdirs()
            val file = File(outputDirectory, fileName(forSound))
            // A non-empty copy is reused by name. A zero-length file is written again. The copy is
            // written to a separate file first and only renamed into place once it is complete.
            if (file.exists() && file.length() > 0) {
                return file.absolutePath
            }

            // The resource is streamed into the name plus ".part"; a copy that throws stays there
            // and is overwritten on the next call, leaving the final name unused.
            val partial = File(outputDirectory, fileName(forSound) + ".part")
            openRawResource(resourceId(forSound)).use { input ->
                FileOutputStream(partial).use { output ->
                    input.copyTo(output)
                }
            }
            // If renaming fails, the partial file is removed and null is returned, so the next
            // call copies again.
            if (!partial.renameTo(file)) {
                partial.delete()
                return null
            }

            file.absolutePath
        } catch (error: Throwable) {
            null
        }
    }

    private fun resourceId(sound: ScenarioPracticeFeedbackSound): Int {
        return when (sound) {
            ScenarioPracticeFeedbackSound.Correct -> R.raw.scenario_practice_correct_v2
            ScenarioPracticeFeedbackSound.Error -> R.raw.scenario_practice_error_v2
        }
    }

    private fun fileName(sound: ScenarioPracticeFeedbackSound): String {
        return when (sound) {
            ScenarioPracticeFeedbackSound.Correct -> "scenario_practice_correct_v2.mp3"
            ScenarioPracticeFeedbackSound.Error -> "scenario_practice_error_v2.mp3"
        }
    }
}
