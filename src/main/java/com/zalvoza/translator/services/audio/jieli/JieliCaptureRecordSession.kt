/*
 * Adapts a Jieli record operator into a capture recording session for the device returned by the
 * provider. A single state callback is registered on the first start and removed by cleanup, and
 * it turns SDK record states into events for the state handler. Callers issue start or stop, then
 * suspend on awaitStarted or awaitStopped, which the handler resolves from those events or from
 * command failures. The stopRequestedByApp flag, guarded by lifecycleLock, tells app-requested
 * stops apart from ones the device starts itself.
 */
package com.zalvoza.translator.services.audio.jieli

import android.bluetooth.BluetoothDevice
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

internal class JieliCaptureRecordSession(
    private val session: JieliDeviceSession,
    private val usingDeviceProvider: () -> BluetoothDevice = { session.device },
    private val recordOperator: JieliCaptureRecordOperating,
    private val stateHandler: JieliCaptureRecordStateHandler,
    private val onError: (String) -> Unit
) : JieliCaptureRecordingSession {
    // True while recordStateCallback is registered with the operator, so start never adds it twice
    // and cleanup only removes it once.
    private var registered = false
    // Set by stop and cleared by start; the next idle state reads and resets it, so only one idle
    // event counts as app-requested.
    private var stopRequestedByApp = false
    private val lifecycleLock = Any()

    // SDK record states: 0 = idle, 1 = started, 2 = working (voice data)
    private val recordStateCallback = OnRecordStateCallback { _, recordState ->
        when (recordState.state) {
            0 -> {
                val idleEvent = JieliCaptureRecordStateEvent.Idle(
                    reason = recordState.reason,
                    message = recordState.message
                )
                // Reading and clearing under the lock keeps a concurrent stop from setting the
                // flag between the read and the reset.
                val requestedByApp = synchronized(lifecycleLock) {
                    stopRequestedByApp.also { stopRequestedByApp = false }
                }
                stateHandler.handle(idleEvent)
                // Idle reasons 0 and 1 are reported as errors unless the app asked for the stop.
                if (!requestedByApp &&
                    (idleEvent.reason == 0 ||
                        idleEvent.reason == 1)
                ) {
                    onError(idleEvent.message ?: "杰理设备主动停止录音")
                }
            }

            1 -> stateHandler.handle(JieliCaptureRecordStateEvent.Start)
            // Missing or empty voice blocks are dropped, so every Working event carries at least
            // one byte.
            2 -> recordState.voiceDataBlock
                ?.takeIf(ByteArray::isNotEmpty)
                ?.let { stateHandler.handle(JieliCaptureRecordStateEvent.Working(it)) }
        }
    }

    override val physicalState: JieliPhysicalRecordingState
        get() = stateHandler.currentPhysicalState

    override val status: JieliRecordingStatus
        get() = JieliRecordingStatus(
            recordingActive = runCatching { recordOperator.isRecording(usingDevice()) }.getOrDefault(false),
            physicalState = physicalState
        )

    override fun start() {
        val device = usingDevice()
        // Registration comes before the isRecording check, so the callback stays registered even
        // when start throws; cleanup removes it.
        if (!registered) {
            recordOperator.addOnRecordStateCallback(recordStateCallback)
            registered = true
        }
        // The exception reaches the caller directly, before the handler is prepared or any command
        // is sent.
        if (recordOperator.isRecording(device)) {
            throw JieliRecordCommandException(
                "杰理设备当前正在录音，拒绝重复启动",
                JieliRecordCommandFailure.AlreadyRecording
            )
        }
        stateHandler.prepareStart()
        val recordParam = RecordParam(
            2,
            16,
            1
        )
        // Clears a leftover stop flag, so idle reasons 0 or 1 after this start are reported as
        // errors.
        synchronized(lifecycleLock) {
            stopRequestedByApp = false
        }
        recordOperator.startRecord(device, recordParam, object : OnRcspActionCallback<Boolean> {
            override fun onSuccess(target: BluetoothDevice?, message: Boolean?) = Unit

            override fun onError(target: BluetoothDevice?, error: BaseError?) {
                val reason = recordErrorMessage(error, "杰理设备录音启动失败")
                // For example, subCode 12305 gives AlreadyRecording, which skips onError and only
                // fails the handler's start.
                val failure = if (error?.subCode == SDK_ERROR_ALREADY_RECORDING) {
                    JieliRecordCommandFailure.AlreadyRecording
                } else {
                    JieliRecordCommandFailure.CommandFailed
                }
                if (failure != JieliRecordCommandFailure.AlreadyRecording) {
                    this@JieliCaptureRecordSession.onError(reason)
                }
                stateHandler.failStarted(reason, failure)
            }
        })
    }

    override fun stop() {
        val device = usingDevice()
        stateHandler.prepareStop()
        // The flag is set before stopRecord, so the idle state this stop triggers is treated as
        // app-requested.
        synchronized(lifecycleLock) {
            stopRequestedByApp = true
        }
        recordOperator.stopRecord(device, 0, object : OnRcspActionCallback<Boolean> {
            override fun onSuccess(target: BluetoothDevice?, message: Boolean?) = Unit

            override fun onError(target: BluetoothDevice?, error: BaseError?) {
                val reason = recordErrorMessage(error, "杰理设备录音停止失败")
                // Unlike start failures, every stop failure is reported through onError before the
                // handler is failed.
                this@JieliCaptureRecordSession.onError(reason)
                stateHandler.failStopped(reason)
            }
        })
    }

    override suspend fun awaitStarted() {
        stateHandler.awaitStarted()
    }

    override suspend fun awaitStopped() {
        stateHandler.awaitStopped()
    }

    override fun cleanup() {
        stateHandler.deactivate()
        // The registered check lets cleanup run repeatedly without removing the callback twice.
        if (registered) {
            recordOperator.removeOnRecordStateCallback(recordStateCallback)
            registered = false
        }
    }

    override fun invalidate() {
        cleanup()
        // Runs cleanup first, then destroys the record operator itself.
        recordOperator.destroy()
    }

    private fun usingDevice(): BluetoothDevice = usingDeviceProvider()

    companion object {
        private const val SDK_ERROR_ALREADY_RECORDING = 12305

        // Prefers the SDK error's message and falls back to the caller's text when the error or
        // its message is null.
        private fun recordErrorMessage(error: BaseError?, fallback: String): String = error?.message ?: fallback
    }
}
