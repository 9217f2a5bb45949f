/*
 * Bridges the native NUI speech SDK to the app's FunAsrDialogAdapter. It initializes the client
 * once, runs one dialog at a time tagged by a caller-chosen generation, feeds the SDK PCM audio
 * from a ring buffer on request, and turns SDK callbacks into FunAsrDialogEvents. All mutable
 * state is guarded by `lock`. SDK callbacks read the active generation under the lock and post
 * events to a single-thread executor, and each event is checked again against the active or
 * completed generation before it reaches onEvent. Calls must go initialize, then startDialog;
 * cancelDialog or a terminal SDK event ends the generation through invalidateLocked, and release
 * cancels any active dialog and rejects later initialize and startDialog calls.
 */
package com.zalvoza.translator.services.asr.funasr

import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.zalvoza.translator.services.recognition.FunAsrDialogAdapter
import com.zalvoza.translator.services.recognition.FunAsrDialogConfiguration
import com.zalvoza.translator.services.recognition.FunAsrDialogEvent
import com.zalvoza.translator.services.recognition.FunAsrDialogEventKind
import com.zalvoza.translator.services.recognition.FunAsrInitializationConfiguration
import com.zalvoza.translator.services.recognition.Pcm16RingBuffer
import com.zalvoza.translator.services.recognition.RecognitionRuntimeFailure
import com.zalvoza.translator.services.recognition.RecognitionRuntimeFailureSource
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The client and executor can be injected. When shutdownEventExecutorOnRelease is true and the
 * executor is an ExecutorService, release calls shutdownNow on it, so pass false if the executor
 * is shared.
 */
class AndroidFunAsrDialogAdapter(
    private val client: AndroidNuiClient = NativeNuiClient(),
    private val eventExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val shutdownEventExecutorOnRelease: Boolean = true,
) : FunAsrDialogAdapter, INativeNuiCallback {
    /**
     * Read under the lock when an event is delivered; if it is null at that point, the event is
     * dropped.
     */
    override var onEvent: ((FunAsrDialogEvent) -> Unit)? = null

    private val lock = Any()
    private var initialized = false
    private var released = false
    /**
     * Non-null only while a dialog runs. SDK callbacks that find it null are ignored, and every
     * emitted event carries the generation so stale ones can be filtered.
     */
    private var activeGeneration: Long? = null
    private var activeAudioBuffer: Pcm16RingBuffer? = null
    /**
     * IDs that already got SentenceStarted (and, next line, SentenceEnded) in this generation, so
     * each is emitted at most once; both sets are cleared on start and on invalidation.
     */
    private val startedSentenceIDs = mutableSetOf<String>()
    private val finalizedSentenceIDs = mutableSetOf<String>()
    /**
     * Null means unknown at dialog start, so the first update always emits; after that, only real
     * changes emit.
     */
    private var isSpeechActive: Boolean? = null
    /**
     * The generation ended by its own terminal event, whose earlier queued events still deliver.
     */
    private var completedGeneration: Long? = null

    /**
     * Idempotent once it succeeds. The initialized flag is set only after the SDK returns 0, so a
     * failed call can be retried.
     */
    override fun initialize(configuration: FunAsrInitializationConfiguration) {
        synchronized(lock) {
            if (released) throw AndroidFunAsrAdapterException.Released
            if (initialized) return
            val parameters = makeInitializationParameters(configuration)
            val result = client.initialize(this, parameters)
            if (result != SUCCESS) throw AndroidFunAsrAdapterException.InitializeFailed(result)
            initialized = true
        }
    }

    /**
     * Requires a prior successful initialize and no active generation.
     */
    override fun startDialog(configuration: FunAsrDialogConfiguration, generation: Long, audioBuffer: Pcm16RingBuffer) {
        synchronized(lock) {
            if (released) throw AndroidFunAsrAdapterException.Released
            if (!initialized || activeGeneration != null) {
                throw AndroidFunAsrAdapterException.StartFailed(ILLEGAL_STATE_CODE)
            }
            // State is installed before the SDK calls so callbacks see the new generation; if
            // either SDK call fails, invalidateLocked undoes it and closes the buffer.
            activeGeneration = generation
            activeAudioBuffer = audioBuffer
            startedSentenceIDs.clear()
            finalizedSentenceIDs.clear()
            isSpeechActive = null
            val setCode = client.setParameters(makeRecognitionParameters(configuration))
            if (setCode != SUCCESS) {
                invalidateLocked(generation)
                throw AndroidFunAsrAdapterException.SetParametersFailed(setCode)
            }
            val startCode = client.startDialog("{}")
            if (startCode != SUCCESS) {
                invalidateLocked(generation)
                throw AndroidFunAsrAdapterException.StartFailed(startCode)
            }
        }
    }

    /**
     * The state check runs under the lock, but the SDK call runs outside it. A generation that is
     * not active (already ended, or never started) returns without touching the SDK. On SDK
     * failure, local state is already cleared when the exception is thrown.
     */
    override fun cancelDialog(generation: Long) {
        val shouldCancel = synchronized(lock) { invalidateLocked(generation) }
        if (!shouldCancel) return
        val result = client.cancelDialog()
        if (result != SUCCESS) throw AndroidFunAsrAdapterException.CancelFailed(result)
    }

    override fun release() {
        synchronized(lock) {
            if (released) return
            // Any running dialog is ended first, and the SDK cancel result is ignored here.
            if (activeGeneration != null) {
                invalidateLocked(activeGeneration!!)
                client.cancelDialog()
            }
            if (initialized) client.release()
            initialized = false
            released = true
            // shutdownNow discards queued event tasks, so events not yet delivered never reach
            // onEvent.
            if (shutdownEventExecutorOnRelease) (eventExecutor as? ExecutorService)?.shutdownNow()
        }
    }

    /**
     * Returns 0 when no dialog is active; otherwise returns whatever readInto reports. The buffer
     * reference is taken under the lock, but the copy runs without holding it.
     */
    override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int {
        val audioBuffer = synchronized(lock) {
            if (activeGeneration == null) return 0
            activeAudioBuffer
        } ?: return 0
        return audioBuffer.readInto(buffer, len)
    }

    override fun onNuiEventCallback(
        event: Constants.NuiEvent,
        resultCode: Int,
        arg2: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?,
    ) {
        // The generation is captured once here. Each helper rechecks it under the lock, so a
        // cancel in between suppresses the events that follow.
        val generation = synchronized(lock) { activeGeneration } ?: return
        when (event) {
            Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED -> emit(
                FunAsrDialogEventKind.TranscriberStarted(FunAsrResponseParser.taskID(asrResult?.allResponse)),
                generation,
            )
            Constants.NuiEvent.EVENT_VAD_START -> emit(FunAsrDialogEventKind.VadStarted, generation)
            // Only flips speech activity; SentenceStarted comes from the partial-result path when
            // a sentence ID is first seen.
            Constants.NuiEvent.EVENT_SENTENCE_START -> updateSpeechActivity(
                isActive = true,
                generation = generation,
            )
            Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT -> handleSentenceResult(
                response = asrResult?.allResponse,
                isFinal = false,
                generation = generation,
            )
            Constants.NuiEvent.EVENT_SENTENCE_END -> {
                // Speech activity is set to false first, so SpeechActivityChanged(false) is queued
                // before SentenceEnded; the same update inside handleSentenceResult is then a
                // no-op.
                updateSpeechActivity(isActive = false, generation = generation)
                handleSentenceResult(
                    response = asrResult?.allResponse,
                    isFinal = true,
                    generation = generation,
                )
            }
            Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE -> emitTerminal(
                FunAsrDialogEventKind.Completed,
                generation,
            )
            // Logged only; the dialog and its generation stay active.
            Constants.NuiEvent.EVENT_MIC_ERROR -> logMicrophoneStarvation(resultCode, generation)
            // Ends the generation with a failure carrying the SDK result code as a string.
            Constants.NuiEvent.EVENT_ASR_ERROR -> emitTerminal(
                FunAsrDialogEventKind.Failed(
                    RecognitionRuntimeFailure(
                        source = RecognitionRuntimeFailureSource.Asr,
                        message = "Fun-ASR recognition failed",
                        code = resultCode.toString(),
                    ),
                ),
                generation,
            )
            else -> Unit
        }
    }

    /**
     * Ignores unparseable responses, responses with no sentence, heartbeats and blank text. A
     * partial whose sentenceEnd is true is treated as final. For example, if partial "s1" arrives
     * with sentenceEnd=true, it emits SentenceEnded; a later EVENT_SENTENCE_END for "s1" is
     * filtered out by finalizedSentenceIDs.
     */
    private fun handleSentenceResult(response: String?, isFinal: Boolean, generation: Long) {
        val envelope = response?.let(FunAsrResponseParser::parse) ?: return
        val sentence = envelope.sentence ?: return
        if (sentence.heartbeat || sentence.text.isBlank()) return
        if (isFinal || sentence.sentenceEnd == true) {
            updateSpeechActivity(isActive = false, generation = generation)
            val shouldEmit = synchronized(lock) {
                activeGeneration == generation && finalizedSentenceIDs.add(sentence.sentenceID)
            }
            if (shouldEmit) emit(FunAsrDialogEventKind.SentenceEnded(sentence), generation)
        } else {
            // For a new ID, events are queued in the order SpeechActivityChanged(true),
            // SentenceStarted, Partial; repeat partials queue only Partial.
            updateSpeechActivity(isActive = true, generation = generation)
            markSentenceStarted(sentence.sentenceID, generation)
            emit(FunAsrDialogEventKind.Partial(sentence), generation)
        }
    }

    private fun markSentenceStarted(sentenceID: String, generation: Long) {
        val shouldEmit = synchronized(lock) {
            activeGeneration == generation && startedSentenceIDs.add(sentenceID)
        }
        if (shouldEmit) emit(FunAsrDialogEventKind.SentenceStarted(sentenceID), generation)
    }

    /**
     * Emits only on change. For example, null→true emits, true→true does not, and true→false
     * emits; a different generation is ignored.
     */
    private fun updateSpeechActivity(isActive: Boolean, generation: Long) {
        val shouldEmit = synchronized(lock) {
            if (activeGeneration != generation || isSpeechActive == isActive) return@synchronized false
            isSpeechActive = isActive
            true
        }
        if (shouldEmit) {
            emit(FunAsrDialogEventKind.SpeechActivityChanged(isActive), generation)
        }
    }

    /**
     * These SDK callbacks carry nothing the adapter uses.
     */
    override fun onNuiAudioStateChanged(state: Constants.AudioState) = Unit
    override fun onNuiAudioRMSChanged(value: Float) = Unit
    override fun onNuiVprEventCallback(event: Constants.NuiVprEvent) = Unit

    private fun logMicrophoneStarvation(resultCode: Int, generation: Long) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Asr,
                level = AppLogLevel.Info,
                name = "Fun-ASR音频饥饿",
                message = "Fun-ASR音频回调暂时无数据，保持当前识别会话",
                fields = listOf(
                    AppLogField.int("返回码", resultCode),
                    AppLogField.long("generation", generation),
                ),
            ),
        )
    }

    /**
     * Delivery is asynchronous and in submission order on a single-thread executor. Events queued
     * before a cancel are dropped when they run; those queued before a terminal event still run.
     */
    private fun emit(kind: FunAsrDialogEventKind, generation: Long) {
        eventExecutor.execute {
            // Events from a generation that was cancelled or replaced are dropped.
            val handler = synchronized(lock) {
                // completedGeneration lets events queued before a terminal event still deliver
                // after activeGeneration is cleared. It holds only the most recently completed
                // generation.
                if (activeGeneration == generation || completedGeneration == generation) onEvent else null
            } ?: return@execute
            handler(FunAsrDialogEvent(generation, kind))
        }
    }

    /**
     * Invalidating first makes this the only terminal event for the generation. The handler is
     * captured now, while the generation is being ended.
     */
    private fun emitTerminal(kind: FunAsrDialogEventKind, generation: Long) {
        val handler = synchronized(lock) {
            if (!invalidateLocked(generation)) return@synchronized null
            completedGeneration = generation
            onEvent
        } ?: return
        // The terminal event is not rechecked at delivery, so it still runs if a new generation
        // has started by then.
        eventExecutor.execute { handler(FunAsrDialogEvent(generation, kind)) }
    }

    /**
     * Caller must hold `lock`. It returns false when the generation is not active, which makes
     * cancel and terminal handling idempotent. completedGeneration is left untouched.
     */
    private fun invalidateLocked(generation: Long): Boolean {
        if (activeGeneration != generation) return false
        activeGeneration = null
        activeAudioBuffer?.close()
        activeAudioBuffer = null
        startedSentenceIDs.clear()
        finalizedSentenceIDs.clear()
        isSpeechActive = null
        return true
    }

    companion object {
        private const val SUCCESS = 0
        /**
         * Reported through StartFailed when startDialog is called before initialize or while a
         * dialog is active.
         */
        private const val ILLEGAL_STATE_CODE = 240013

        /**
         * Throws InvalidConfiguration if apiKey or deviceID is blank, or if the endpoint is not
         * the one accepted URL. Otherwise it returns JSON with those values and SDK logging set to
         * LOG_LEVEL_NONE.
         */
        fun makeInitializationParameters(configuration: FunAsrInitializationConfiguration): String {
            if (configuration.apiKey.isBlank() || configuration.deviceID.isBlank() ||
                configuration.endpoint != "wss://dashscope.aliyuncs.com/api-ws/v1/inference"
            ) throw AndroidFunAsrAdapterException.InvalidConfiguration
            return buildJsonObject {
                put("url", configuration.endpoint)
                put("apikey", configuration.apiKey)
                put("device_id", configuration.deviceID)
                put("service_mode", "1")
                put("log_track_level", Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE))
            }.toString()
        }

        /**
         * Fixes the model and 16000 Hz PCM input. The remaining fields come straight from the
         * dialog configuration.
         */
        fun makeRecognitionParameters(configuration: FunAsrDialogConfiguration): String = buildJsonObject {
            put("service_type", 4)
            put("nls_config", buildJsonObject {
                put("model", "fun-asr-realtime")
                put("sr_format", "pcm")
                put("sample_rate", 16_000)
                put("semantic_punctuation_enabled", configuration.semanticPunctuationEnabled)
                put("max_sentence_silence", configuration.maxSentenceSilenceMillis)
                put("heartbeat", configuration.heartbeatEnabled)
                put("extend_config", buildJsonObject {
                    put("parameters", buildJsonObject {
                        put("speech_noise_threshold", configuration.speechNoiseThreshold)
                    })
                })
                // Null or empty hints omit the key entirely; for example, listOf("zh", "en")
                // becomes "language_hints":["zh","en"].
                configuration.languageHints?.takeIf { it.isNotEmpty() }?.let { hints ->
                    put("language_hints", JsonArray(hints.map { JsonPrimitive(it) }))
                }
            })
        }.toString()
    }
}
