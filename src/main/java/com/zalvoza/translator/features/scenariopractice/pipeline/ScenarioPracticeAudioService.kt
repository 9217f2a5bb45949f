package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.services.tts.TTSRequest
import com.zalvoza.translator.services.tts.TTSServiceProtocol
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** 情景练习音频服务，使用 TTS 为练习题合成音频文件。 */
class ScenarioPracticeAudioService(
    private val repository: ScenarioPracticeRepository,
    private val ttsService: TTSServiceProtocol,
    private val audioDirectory: File,
    private val targetLanguage: String = "en",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    /**
     * 使用 TTS 为练习题合成音频，返回音频文件路径。
     * @param exercise 练习项（需包含原文）
     * @return 音频文件路径
     * @throws ScenarioPracticeAudioServiceError 当 TTS 合成失败时抛出
     */
    suspend fun synthesizeAudio(exercise: ScenarioPracticeExercise): String {
        return try {
            val result = ttsService.synthesize(
                TTSRequest(
                    itemID = exercise.id,
                    text = exercise.originalText,
                    targetLanguage = targetLanguage
                )
            )
            // The path is returned exactly as the TTS result gives it. The file is not checked
            // here.
            result.audioFile.fileURL
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // All other failures are wrapped, with a fixed fallback text when the cause has no
            // message.
            throw ScenarioPracticeAudioServiceError.GenerationFailed(
                error.message ?: "语音生成失败"
            )
        }
    }

    /**
     * Returns the exercise's audio file path. A cached file under audioDirectory is used while it
     * still exists; otherwise the audio is synthesized, moved into audioDirectory as
     * "<exercise id>.<extension>", and its relative path stored on the exercise so later visits
     * and re-imports keep it.
     */
    suspend fun prepareAudioFile(exercise: ScenarioPracticeExercise): String {
        exercise.cachedAudioRelativePath?.takeIf { it.isNotEmpty() }?.let { relativePath ->
            val cachedFile = audioDirectory.resolve(relativePath)
            if (cachedFile.exists()) return cachedFile.path
        }
        val synthesizedFile = File(synthesizeAudio(exercise))
        val relativePath = "${exercise.id}.${synthesizedFile.extension.ifEmpty { "audio" }}"
        val targetFile = audioDirectory.resolve(relativePath)
        try {
            withContext(Dispatchers.IO) {
                audioDirectory.mkdirs()
                if (!synthesizedFile.renameTo(targetFile)) {
                    synthesizedFile.copyTo(targetFile, overwrite = true)
                    synthesizedFile.delete()
                }
            }
        } catch (error: IOException) {
            throw ScenarioPracticeAudioServiceError.GenerationFailed(
                error.message ?: "语音生成失败"
            )
        }
        repository.updateExerciseCachedAudioPath(exercise.id, relativePath)
        return targetFile.path
    }
}
