/*
 * Declares the session contract the UI depends on: state as a StateFlow and error texts as a
 * SharedFlow, alongside recognition, playback and deletion controls. Only starting recognition and
 * the two deletions suspend.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageConfiguration

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UI 层依赖的会话抽象。
 */
interface TranslationSessionCoordinating {
    val state: StateFlow<TranslationSessionState>
    val errorMessageFlow: SharedFlow<String>

    fun isRunning(): Boolean

    /**
     * Without an argument, the default bilingual configuration is used.
     */
    suspend fun startRecognition(configuration: TranslationLanguageConfiguration = TranslationLanguageConfiguration.defaultBilingual)

    fun stopRecognition()

    fun cancel()

    fun dismissInactivityNotice()

    fun playAudio(forItemID: String?)

    fun stopPlayback()

    fun isPlaybackAvailable(): Boolean

    suspend fun deleteSegment(id: String): Boolean

    suspend fun deleteAllHistory(): Boolean
}
