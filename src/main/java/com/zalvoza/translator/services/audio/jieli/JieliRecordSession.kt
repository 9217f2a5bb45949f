/*
 * Drives a device recording session through a record operator and turns its state callbacks into
 * events for the state handler, which callers await through awaitStarted and awaitStopped. start
 * registers the callback once, then either reports an already running recording as started or
 * clears the stop flag and sends the start command. stop sets that flag before sending the stop
 * command, and each Idle callback reads and resets it, so only an Idle with reason 0 or 1 that no
 * app stop preceded reaches onError. Command failures go both to onError and to the handler, so a
 * pending wait fails. cleanup removes the callback.
 */
package com.zalvoza.translator.services.audio.jieli

import android.bluetooth.BluetoothDevice
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback

internal class JieliRecordSession(
    private val session: JieliDeviceSession,
    private val usingDeviceProvider: () -> BluetoothDevice? = { session.device },
    private val recordOperator: JieliRecordOperating,
    private val stateHandler: JieliRecordSessionStateHandler,
    private val onError: (String) -> Unit,
) : JieliRecordingSession {
    // Guards only stopRequestedByApp, so the callback's read-and-reset cannot interleave with the
    // writes made in start and stop.
    private val lifecycleLock = Any()

    // 应用主动 stop 时，收到 Idle 不再上报“设备主动停止”。
    private var stopRequestedByApp = false
    // Not under the lock; makes repeated start calls add the callback once and makes cleanup
    // remove it only if it was added.
    private var registered = false

    // 回调入参中的 device 不参与判断。
    // state: 0 = IDLE，1 = START，2 = WORKING。
    private val recordStateCallback = OnRecordStateCallback { _, state ->
        when (state.state) {
            1 -> stateHandler.handle(JieliRecordStateEvent.Start)
            // Null or empty blocks are dropped and never reach the decoder.
            2 -> state.voiceDataBlock?.takeIf { it.isNotEmpty() }?.let {
                stateHandler.handle(JieliRecordStateEvent.Working(it))
            }
            0 -> {
                val event = JieliRecordStateEvent.Idle(state.reason, state.message)
                // Read and reset in one locked step, so one app stop covers exactly one Idle:
                // after stop, Idle reason 0 raises no error, but a later Idle reason 1 with no new
                // stop is reported.
                val requestedByApp = synchronized(lifecycleLock) {
                    stopRequestedByApp.also { stopRequestedByApp = false }
                }
                // The handler runs first, so stopped completes before this check; reasons other
                // than 0 and 1 are reported by the handler instead.
                stateHandler.handle(event)
                // reason 0、1 且非应用发起时视为设备主动停止
                if (!requestedByApp && (event.reason == 0 || event.reason == 1)) {
                    onError(event.message ?: "杰理设备主动停止录音")
                }
            }
        }
    }

    override fun start() {
        // Resolved on every call and passed on as is, even when null.
        val device = usingDeviceProvider()
        if (!registered) {
            recordOperator.addOnRecordStateCallback(recordStateCallback)
            registered = true
        }
        // If already recording, reports Start and returns without sending a command or touching the stop flag.
        if (recordOperator.isRecording(device)) {
            stateHandler.handle(JieliRecordStateEvent.Start)
            return
        }
        val param = RecordParam(
            2,
            16,
            1,
        )
        // Cleared before the command so a stop whose Idle never arrived cannot hide the next
        // device-initiated stop.
        synchronized(lifecycleLock) {
            stopRequestedByApp = false
        }
        recordOperator.startRecord(device, param, object : OnRcspActionCallback<Boolean> {
            // Success is ignored; the start counts only once the START callback arrives.
            override fun onSuccess(device: BluetoothDevice?, message: Boolean?) = Unit

            override fun onError(device: BluetoothDevice?, error: BaseError?) {
                val message = error.recordErrorMessage("杰理设备录音启动失败")
                this@JieliRecordSession.onError(message)
                // Makes the pending awaitStarted throw JieliRecordCommandException.
                stateHandler.failStarted(message)
            }
        })
    }

    override fun stop() {
        val device = usingDeviceProvider()
        // Set before the command so an Idle that arrives quickly is already treated as
        // app-requested; it stays set if the command fails.
        synchronized(lifecycleLock) {
            stopRequestedByApp = true
        }
        recordOperator.stopRecord(device, 0, object : OnRcspActionCallback<Boolean> {
            override fun onSuccess(device: BluetoothDevice?, message: Boolean?) = Unit

            override fun onError(device: BluetoothDevice?, error: BaseError?) {
                val message = error.recordErrorMessage("杰理设备录音停止失败")
                this@JieliRecordSession.onError(message)
                // Makes the pending awaitStopped throw JieliRecordCommandException.
                stateHandler.failStopped(message)
            }
        })
    }

    override suspend fun awaitStarted() {
        // 显式等待 START 回调，而不是仅以指令下发为准。
        stateHandler.awaitStarted()
    }

    override suspend fun awaitStopped() {
        stateHandler.awaitStopped()
    }

    // Only unregisters the callback; it does not stop recording or reset the handler's pending
    // waits.
    override fun cleanup() {
        if (registered) {
            recordOperator.removeOnRecordStateCallback(recordStateCallback)
            registered = false
        }
    }

    companion object {
        fun create(
            sdkManager: JieliSdkManaging,
            session: JieliDeviceSession,
            decoder: JieliOpusDecoding,
            onError: (String) -> Unit,
        ): JieliRecordSession {
            val rcspOperation = sdkManager.rcspOp
            // Takes the device from the controller rather than from the session, and gives the
            // same onError to both the session and the handler.
            return JieliRecordSession(
                session = session,
                usingDeviceProvider = { sdkManager.controller.usingDevice },
                recordOperator = JieliSdkRecordOperator(RecordOpImpl.getInstance(rcspOperation)),
                stateHandler = JieliRecordSessionStateHandler(decoder, onError),
                onError = onError,
            )
        }

        /**
         * A null error and a null message both fall back to the given text.
         */
        private fun BaseError?.recordErrorMessage(fallback: String): String {
            return this?.message ?: fallback
        }
    }
}
