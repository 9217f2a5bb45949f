package com.zalvoza.translator.services.jieli

import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl
import com.zalvoza.translator.services.audio.AppAudioPlaybackTarget
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.jieli.JieliAudioInputProvider
import com.zalvoza.translator.services.audio.jieli.JieliAudioPreflight
import com.zalvoza.translator.services.audio.jieli.JieliOpusStreamDecoder
import com.zalvoza.translator.services.audio.jieli.JieliRecordSession
import com.zalvoza.translator.services.audio.jieli.JieliRecordSessionStateHandler
import com.zalvoza.translator.services.audio.jieli.JieliRecordingChannel
import com.zalvoza.translator.services.audio.jieli.JieliSdkRecordOperator
import com.zalvoza.translator.services.audio.system.AndroidFileAppAudioPlayer
import com.zalvoza.translator.services.audio.system.AppAudioPlaybackSessionControlling
import com.zalvoza.translator.services.audio.system.AppMediaVolumeMonitoring
import com.zalvoza.translator.services.jieli.connection.JieliBluetoothConnectionService
import com.zalvoza.translator.services.jieli.connection.JieliDeviceCandidateFilter
import com.zalvoza.translator.services.jieli.connection.JieliScanCoordinator
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.connection.JieliTargetProduct
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import kotlinx.coroutines.CoroutineScope

/**
 * The one JieLi runtime of the process, bound to one target product: the connection service over
 * the SDK, the capture preflight that reads its ready session, and the audio input and players that
 * record from and play to the earphone. Built once by JieliAppRuntimeProvider.
 */
class JieliAppRuntime private constructor(
    val sdkManager: JieliSdkManaging,
    val targetProduct: JieliTargetProduct,
    val scope: CoroutineScope,
    val connectionService: JieliBluetoothConnectionService,
    private val audioSessionControllerFactory: () -> AppAudioPlaybackSessionControlling,
    val mediaVolumeMonitor: AppMediaVolumeMonitoring,
) {
    /**
     * Ready only while the connection service holds an RCSP-ready session.
     */
    val capturePreflight: AudioCapturePreflightChecking = JieliAudioPreflight { connectionService.readySession }

    // Every input provider records through this one channel, so two providers never record from the
    // earphone at once.
    private val recordingChannel = JieliRecordingChannel()

    /**
     * Scans for the target product once the given preflight passes.
     */
    fun makeScanCoordinator(preflight: () -> JieliScanPreflightStatus): JieliScanCoordinator =
        JieliScanCoordinator(preflight = preflight, scanner = connectionService)

    /**
     * Records Opus from the earphone's microphone and decodes it to PCM frames.
     */
    fun makeAudioInputProvider(): AudioInputProvider =
        JieliAudioInputProvider(
            sessionProvider = { connectionService.readySession },
            decoderFactory = { JieliOpusStreamDecoder() },
            recordSessionFactory = { session, decoder, onError ->
                JieliRecordSession(
                    session = session,
                    recordOperator = JieliSdkRecordOperator(RecordOpImpl.getInstance(sdkManager.rcspOp)),
                    stateHandler = JieliRecordSessionStateHandler(decoder = decoder, onError = onError),
                    onError = onError,
                )
            },
            recordingChannel = recordingChannel,
        )

    /**
     * Plays files through the system route that the earphone holds, under the app's audio session.
     */
    fun makeAudioPlayer(): AppAudioPlaying =
        AndroidFileAppAudioPlayer(
            playbackSession = audioSessionControllerFactory(),
            playbackTarget = AppAudioPlaybackTarget.JieliDevice,
        )

    /**
     * Stops scanning and takes the SDK callbacks back, so a test can build a fresh runtime.
     */
    fun releaseForTests() {
        connectionService.release()
    }

    companion object {
        fun create(
            sdkManager: JieliSdkManaging,
            targetProduct: JieliTargetProduct,
            scope: CoroutineScope,
            audioSessionControllerFactory: () -> AppAudioPlaybackSessionControlling,
            mediaVolumeMonitorFactory: () -> AppMediaVolumeMonitoring,
        ): JieliAppRuntime =
            JieliAppRuntime(
                sdkManager = sdkManager,
                targetProduct = targetProduct,
                scope = scope,
                connectionService = JieliBluetoothConnectionService(
                    sdkManager = sdkManager,
                    candidateFilter = JieliDeviceCandidateFilter(targetProduct),
                ),
                audioSessionControllerFactory = audioSessionControllerFactory,
                mediaVolumeMonitor = mediaVolumeMonitorFactory(),
            )
    }
}
