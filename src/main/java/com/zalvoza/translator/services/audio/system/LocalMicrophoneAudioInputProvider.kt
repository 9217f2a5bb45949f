/*
 * Captures audio from a local microphone recorder and publishes it through coroutine flows as byte
 * frames, capture errors and a recording state. startRecording creates a lease, stores it and
 * passes it to the RecordingChannel. The lease's start and stop run startLocalRecording and
 * stopLocalRecording, which activate the recording session, build and check the recorder, and
 * launch captureLoop on the scope. captureLoop polls the recorder and emits each non-empty frame
 * as little-endian float bytes. The mutable fields are guarded by stateLock: recordingLease
 * follows the public start/stop cycle, while recording and recorder follow the actual capture.
 */
package com.zalvoza.translator.services.audio.system

import com.zalvoza.translator.services.audio.core.AudioInputError
import com.zalvoza.translator.services.audio.core.AudioInputFrame
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.services.audio.core.AudioStreamDescription
import com.zalvoza.translator.services.audio.core.RecognitionDiagnosticsConfigurable
import com.zalvoza.translator.services.audio.core.RecordingChannel
import com.zalvoza.translator.services.audio.core.RecordingChannelLease
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The default scope uses a SupervisorJob, so a failing capture coroutine does not cancel other
 * children of the scope. recorderFactory is called once for each successful pass into the
 * recorder-creation step of startLocalRecording.
 */
class LocalMicrophoneAudioInputProvider(
    private val recordingSessionController: AppAudioRecordingSessionControlling,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val recorderFactory: () -> LocalMicrophoneRecorder = { AndroidAudioRecordMicrophoneRecorder() },
    private val recordingChannel: RecordingChannel = RecordingChannel(),
) : AudioInputProvider, RecognitionDiagnosticsConfigurable {
    // With no subscribers, emit drops frames without suspending. With a slow subscriber, emit
    // suspends once 16 frames are buffered, which holds back the next readFrame in captureLoop.
    private val mutableAudioFrames = MutableSharedFlow<AudioInputFrame>(extraBufferCapacity = 16)
    override val audioFrames: SharedFlow<AudioInputFrame> = mutableAudioFrames

    // Errors are emitted only by captureLoop's failure path, and use the same buffering as frames.
    private val mutableAudioErrors = MutableSharedFlow<AudioInputError>(extraBufferCapacity = 16)
    override val audioErrors: SharedFlow<AudioInputError> = mutableAudioErrors

    // Moves Idle to Starting, then to Running or Failed on start; stopRecording passes through
    // Cleaning back to Idle. Some writes happen outside stateLock.
    private val mutableRecordingState = MutableStateFlow<AudioInputState>(AudioInputState.Idle)
    override val recordingState: StateFlow<AudioInputState> = mutableRecordingState

    private val stateLock = Any()

    // Non-null only while recording is true; both are set together in startLocalRecording and
    // cleared together in stopLocalRecording.
    private var recorder: LocalMicrophoneRecorder? = null
    private var recording = false
    // Non-null from the moment a start request is accepted until a stop, a release, a start
    // failure or a capture failure clears it.
    private var recordingLease: RecordingChannelLease? = null

    internal var recognitionTraceID: String? = null
    private var captureJob: Job? = null

    override fun configureRecognitionDiagnostics(traceID: String?) {
        synchronized(stateLock) { recognitionTraceID = traceID }
    }

    override suspend fun startRecording() {
        // The lease is created and stored under the lock before the channel starts, so a
        // concurrent second call sees it and skips.
        val leaseToStart = synchronized(stateLock) {
            if (recordingLease != null) {
                log(
                    title = "本机麦克风启动跳过",
                    message = "本机麦克风录音已在运行",
                    fields = diagnosticFields(
                        correlationId = "audio_capture_start",
                        decisionOutcome = "skipped",
                        reason = "recognition_skipped_already_running",
                        eventResult = "skipped",
                        stage = "audio_capture_start",
                        routeDecision = "reuse_existing_capture",
                    ),
                )
                return
            }

            log(
                title = "本机麦克风音频源选择",
                message = "识别链路选择本机麦克风输入",
                fields = diagnosticFields(
                    correlationId = "audio_source_select",
                    decisionOutcome = "passed",
                    reason = "audio_source_selected",
                    eventResult = "passed",
                    routeDecision = "use_local_microphone",
                ),
            )

            mutableRecordingState.value = AudioInputState.Starting
            LocalMicrophoneRecordingLease().also { lease ->
                recordingLease = lease
            }
        }

        try {
            // Runs outside the lock because it suspends. The lease's start then takes stateLock
            // again inside startLocalRecording.
            recordingChannel.start(leaseToStart)
            synchronized(stateLock) {
                // If a stop or release cleared or replaced the lease while the channel was
                // starting, the state is not moved to Running.
                if (recordingLease !== leaseToStart) return@synchronized
                mutableRecordingState.value = AudioInputState.Running
                log(
                    title = "本机麦克风采集已开始",
                    message = "本机麦克风音频采集已开始",
                    fields = diagnosticFields(
                        correlationId = "audio_capture_start",
                        decisionOutcome = "passed",
                        reason = "audio_capture_start_passed",
                        eventResult = "passed",
                        routeDecision = "capture_running",
                    ),
                )
            }
        } catch (error: Throwable) {
            synchronized(stateLock) {
                // The lease is cleared only if it is still this one, so a newer lease stored
                // meanwhile is kept.
                if (recordingLease === leaseToStart) {
                    recordingLease = null
                }
            }
            val message = error.message ?: error.toString()
            mutableRecordingState.value = AudioInputState.Failed(message)
            log(
                AppLogLevel.Error,
                "本机麦克风采集启动失败",
                "本机麦克风音频采集启动失败",
                diagnosticFields(
                    correlationId = "audio_capture_start",
                    decisionOutcome = "failed",
                    reason = "audio_capture_start_failed",
                    eventResult = "failed",
                    lastStage = "audio_capture_start",
                    routeDecision = "fail_capture",
                ) + AppLogField.errorSummary(error),
            )
            // Rethrows every failure, including cancellation, after the state is set to Failed.
            throw error
        }
    }

    override suspend fun stopRecording() {
        val activeLease = synchronized(stateLock) {
            // The lease is taken and cleared in one locked step, so only one of several concurrent
            // stop calls gets it.
            recordingLease.also { recordingLease = null }
        }
        if (activeLease == null) {
            log(
                title = "本机麦克风停止跳过",
                message = "本机麦克风录音停止请求被跳过",
                fields = diagnosticFields(
                    correlationId = "asr_session_stop",
                    decisionOutcome = "skipped",
                    reason = "recognition_stop_suppressed",
                    eventResult = "skipped",
                    stage = "asr_session_stop",
                    routeDecision = "already_idle",
                    nextAction = "no_active_capture",
                    terminalCause = "idle_state",
                ),
            )
            // The state is forced to Idle even when nothing is running, for example after a Failed
            // state.
            mutableRecordingState.value = AudioInputState.Idle
            return
        }

        mutableRecordingState.value = AudioInputState.Cleaning
        log(
            title = "本机麦克风停止",
            message = "本机麦克风音频采集停止",
            fields = diagnosticFields(
                correlationId = "asr_session_stop",
                decisionOutcome = "requested",
                reason = "asr_session_stopped",
                eventResult = "stop",
                routeDecision = "stop_capture",
                nextAction = "recognition_stop",
                recoveryDecision = "stop_recording",
                terminalCause = "none",
                fallbackReason = "none",
            ),
        )

        // If the channel's stop throws, the exception propagates and the state stays Cleaning.
        recordingChannel.stop(activeLease)
        mutableRecordingState.value = AudioInputState.Idle
    }

    private fun startLocalRecording() {
        // These flags record which resources were acquired, so the catch block undoes only those.
        var recorderToRelease: LocalMicrophoneRecorder? = null
        var recordingSessionActivated = false
        var stored = false
        try {
            synchronized(stateLock) {
                // recording is true only after a full successful start, so a repeated start
                // returns without touching the session.
                if (recording) {
                    log(
                        title = "本机麦克风采集已运行",
                        message = "本机麦克风采集重复启动被跳过",
                        fields = diagnosticFields(
                            correlationId = "audio_capture_start",
                            decisionOutcome = "skipped",
                            reason = "recognition_skipped_already_running",
                            eventResult = "skipped",
                            stage = "audio_capture_start",
                            routeDecision = "capture_already_running",
                        ),
                    )
                    return
                }

                log(
                    title = "本机麦克风采集准备",
                    message = "本机麦克风音频会话准备激活",
                    fields = diagnosticFields(
                        correlationId = "audio_capture_prepare",
                        decisionOutcome = "requested",
                        reason = "recognition_requested",
                        eventResult = "prepare",
                        routeDecision = "activate_audio_session",
                    ),
                )
                recordingSessionController.activateForRecording()
                // The flag is set right after activation, so any later throw in this block
                // deactivates the session again.
                recordingSessionActivated = true
                val localRecorder = recorderFactory()
                // Holds the recorder until its ownership moves to the field, so the catch block
                // can release it.
                recorderToRelease = localRecorder
                // For example, sampleRate 0.0 with channelCount 1 throws InvalidInputFormat; the
                // catch block then releases the recorder and deactivates the session.
                if (localRecorder.sampleRate <= 0.0 || localRecorder.channelCount <= 0) {
                    throw LocalMicrophoneCaptureError.InvalidInputFormat(
                        sampleRate = localRecorder.sampleRate,
                        channelCount = localRecorder.channelCount,
                    )
                }
                log(
                    title = "本机麦克风采集准备完成",
                    message = "本机麦克风音频格式可用",
                    fields = diagnosticFields(
                        correlationId = "audio_capture_prepare",
                        decisionOutcome = "passed",
                        reason = "audio_capture_prepare_passed",
                        eventResult = "passed",
                        routeDecision = "start_recorder",
                        sampleRate = localRecorder.sampleRate,
                        channelCount = localRecorder.channelCount,
                        audioFormat = "float32",
                    ),
                )
                localRecorder.start()
                recorder = localRecorder
                // Ownership now belongs to the recorder field, so the catch block must not release
                // it.
                recorderToRelease = null
                recording = true
                stored = true
                // Launched while the lock is held. captureLoop reads recording and recorder
                // without the lock.
                captureJob = scope.launch { captureLoop(localRecorder) }
            }
        } catch (error: Throwable) {
            // stored becomes true only after the recorder is kept, so a throw from launch does not
            // release a recorder still referenced by the field.
            if (!stored) {
                recorderToRelease?.let(::releaseBestEffort)
            }
            if (recordingSessionActivated) {
                deactivateRecordingSessionBestEffort()
            }
            throw error
        }
    }

    private suspend fun captureLoop(activeRecorder: LocalMicrophoneRecorder) {
        try {
            // The loop ends once stopLocalRecording clears recording, or once the recorder field
            // no longer refers to this recorder.
            while (recording && recorder === activeRecorder) {
                val frameChannels = activeRecorder.readFrame()
                if (frameChannels == null) {
                    // No frame available yet; poll again shortly.
                    delay(10)
                    continue
                }
                // Drops a frame with no channels, or one whose channels all have no samples; the
                // warning is throttled under a fixed key.
                if (frameChannels.isEmpty() || frameChannels.all { it.isEmpty() }) {
                    log(
                        AppLogLevel.Warning,
                        "本机麦克风空帧",
                        "本机麦克风收到空音频帧",
                        diagnosticFields(
                            correlationId = "audio_capture_frame",
                            decisionOutcome = "skipped",
                            reason = "audio_frame_empty",
                            eventResult = "skipped",
                            stage = "audio_capture_frame",
                            routeDecision = "drop_empty_frame",
                            sampleRate = activeRecorder.sampleRate,
                            channelCount = activeRecorder.channelCount,
                            audioFormat = "float32",
                        ),
                        AppLogThrottle.PerKey("audio.local_microphone.empty_frame", 10_000),
                    )
                    continue
                }
                // Built from the recorder for each frame, so every frame carries its own format.
                val descriptor = AudioStreamDescription(
                    sampleRate = activeRecorder.sampleRate,
                    channelCount = activeRecorder.channelCount,
                )
                // Each channel is converted separately; a channel of 480 floats becomes 1920
                // bytes.
                mutableAudioFrames.emit(
                    AudioInputFrame(frameChannels.map { floatArrayBytes(it) }, descriptor),
                )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation from stopLocalRecording ends the loop without
            // reporting an error.
            throw cancellation
        } catch (error: Throwable) {
            // The error is emitted before the lock is taken. The state is marked Failed only if
            // this loop's recorder is still the current one.
            mutableAudioErrors.emit(
                AudioInputError.CaptureRecoveryFailed(error.message ?: error.toString()),
            )
            synchronized(stateLock) {
                if (recorder === activeRecorder) {
                    recordingLease = null
                    mutableRecordingState.value = AudioInputState.Failed(error.message ?: error.toString())
                }
                // The nested synchronized in stopLocalRecording proceeds because JVM monitors are
                // reentrant. It also cancels this coroutine's own job, which has no further
                // suspension point.
                stopLocalRecording()
            }
        }
    }

    private fun stopLocalRecording() {
        synchronized(stateLock) {
            // Repeated calls return here, so stop, release and a capture failure can all call this
            // method.
            if (!recording) return

            // Fields are cleared before the recorder is stopped, so a running captureLoop sees
            // recording false or a changed recorder and exits.
            captureJob?.cancel()
            captureJob = null
            val currentRecorder = recorder
            recorder = null
            recording = false
            // Stop runs before release. Each step swallows its own failure, so the session is
            // deactivated even if the recorder throws.
            currentRecorder?.let(::stopBestEffort)
            currentRecorder?.let(::releaseBestEffort)
            deactivateRecordingSessionBestEffort()
        }
    }

    private fun stopBestEffort(recorder: LocalMicrophoneRecorder) {
        // runCatching discards any exception from stop.
        runCatching { recorder.stop() }
    }

    private fun releaseBestEffort(recorder: LocalMicrophoneRecorder) {
        runCatching { recorder.release() }
    }

    private fun deactivateRecordingSessionBestEffort() {
        runCatching { recordingSessionController.deactivateRecordingSession() }
    }

    // Each float takes four bytes in little-endian order; for example, 1.0f becomes 00 00 80 3F.
    private fun floatArrayBytes(samples: FloatArray): ByteArray {
        val bytes = ByteArray(samples.size * 4)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).also { buffer ->
            samples.forEach(buffer::putFloat)
        }
        return bytes
    }

    // An inner class, so it shares stateLock and the provider's fields. It maps the channel's
    // start and stop calls onto local capture.
    private inner class LocalMicrophoneRecordingLease : RecordingChannelLease {
        override suspend fun start() {
            startLocalRecording()
        }

        override suspend fun stop() {
            stopLocalRecording()
        }

        /**
         * Unlike stop, release also clears the provider's lease, but only when that lease is still
         * this object.
         */
        override fun release() {
            stopLocalRecording()
            synchronized(stateLock) {
                if (recordingLease === this) {
                    recordingLease = null
                }
            }
        }
    }

}
