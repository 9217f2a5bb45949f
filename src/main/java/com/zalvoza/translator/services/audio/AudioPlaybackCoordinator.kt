package com.zalvoza.translator.services.audio

import com.zalvoza.translator.shared.observability.AppLogField

/**
 * Chinese label for the 播放意图 field. The English value goes to audio_source below.
 */
private val AudioPlaybackIntent.logLabel: String
    get() = when (this) {
        AudioPlaybackIntent.Manual -> "手动"
        AudioPlaybackIntent.Automatic -> "自动"
    }

/**
 * Automatic playback is logged with audio_source "tts", not "automatic".
 */
private val AudioPlaybackIntent.audioSource: String
    get() = when (this) {
        AudioPlaybackIntent.Manual -> "manual"
        AudioPlaybackIntent.Automatic -> "tts"
    }

/**
 * For events that have a token but no request. listOfNotNull drops each optional field that is
 * null.
 */
internal fun playbackDiagnosticFields(
    token: AudioPlaybackToken,
    playbackTarget: AppAudioPlaybackTarget,
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String? = null,
    suppressedBy: String? = null,
): List<AppLogField> =
    listOfNotNull(
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("播放令牌", token.id),
        AppLogField.string("playback_target", playbackTarget.playbackTarget),
        AppLogField.string("device_kind", playbackTarget.deviceKind),
        decision?.let { AppLogField.string("decision", it) },
        suppressedBy?.let { AppLogField.string("suppressed_by", it) },
    )

/**
 * Scope and item ID are each written twice, once under a Chinese key and once under an English
 * key, so either key finds the entry.
 */
internal fun playbackDiagnosticFields(
    request: AudioPlaybackRequest,
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    playbackTarget: AppAudioPlaybackTarget,
    token: AudioPlaybackToken? = null,
    decision: String? = null,
    stopReason: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    deferredReason: String? = null,
    skippedStage: String? = null,
    blockedStage: String? = null,
    queuedCount: Int? = null,
    elapsedMillis: Long? = null,
): List<AppLogField> =
    listOfNotNull(
        AppLogField.string("playback_trace_id", request.playbackTraceID),
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("播放范围", request.context.scope.rawValue),
        AppLogField.string("session_id", request.context.scope.rawValue),
        AppLogField.long("播放代次", request.context.generation),
        AppLogField.string("条目ID", request.itemID),
        AppLogField.string("item_id", request.itemID),
        AppLogField.int("播放顺序", request.orderKey),
        AppLogField.string("播放意图", request.intent.logLabel),
        AppLogField.string("audio_source", request.intent.audioSource),
        AppLogField.contentLength("file_path", request.filePath),
        AppLogField.string("codec", request.filePath.substringAfterLast('.', "unknown")),
        AppLogField.string("playback_target", playbackTarget.playbackTarget),
        AppLogField.string("device_kind", playbackTarget.deviceKind),
        token?.let { AppLogField.string("播放令牌", it.id) },
        decision?.let { AppLogField.string("decision", it) },
        stopReason?.let { AppLogField.string("stop_reason", it) },
        interruptedBy?.let { AppLogField.string("interrupted_by", it) },
        suppressedBy?.let { AppLogField.string("suppressed_by", it) },
        deferredReason?.let { AppLogField.string("deferred_reason", it) },
        skippedStage?.let { AppLogField.string("skipped_stage", it) },
        blockedStage?.let { AppLogField.string("blocked_stage", it) },
        queuedCount?.let { AppLogField.count("queued_count", it) },
        elapsedMillis?.let { AppLogField.durationMillis("elapsed_ms", it) },
        AppLogField.payloadLength("payload_length", request.filePath.length),
    )
