package com.zalvoza.translator.features.expression.foundation.session

import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.asr.ASRTranscriptPreview
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionSessionState

// 为具体表达模块提供一组协调器可消费的回调。
data class ExpressionSessionCoordinatorAdapter<Item>(
    val inactivityNoticeMessage: String,
    val getRecognitionState: () -> RecognitionSessionState,
    val getIsSpeechActive: () -> Boolean,
    val setRecognitionState: (RecognitionSessionState) -> Unit,
    val setCurrentTranscript: (String?) -> Unit,
    val setIsSpeechActive: (Boolean) -> Unit,
    val setAudioSpectrum: (AudioSpectrumSnapshot) -> Unit,
    val setStatusMessage: (String?) -> Unit,
    val setInactivityNotice: (String?) -> Unit,
    val applyPreviewMetadata: (ASRTranscriptPreview) -> Unit,
    val clearModeSpecificEphemeralState: () -> Unit,
    val interruptProcessingItems: () -> List<Item>,
    val currentItems: () -> List<Item>,
    val removeItem: (String) -> Unit,
    val removeAllItems: () -> Unit,
    val playbackContext: () -> AudioPlaybackContext,
    val audioOrderKeyForItemID: (String) -> Int = { 0 },
    val audioPathForItemID: (String) -> String?,
    val playbackTraceIDForItemID: (String) -> String? = { null },
    val setPlaybackStateForItemAudio: (
        itemId: String,
        audioFilePath: String,
        state: ExpressionSessionPlaybackState,
    ) -> Boolean,
    val persistItems: suspend (List<Item>) -> Unit,
    val handlePersistenceFailure: (Throwable) -> Unit = {},
    val handleFinalTranscript: (ASRTranscriptFinal) -> Unit,
)
