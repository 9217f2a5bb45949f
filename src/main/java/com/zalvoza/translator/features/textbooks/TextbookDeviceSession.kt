/*
 * Gates textbook playback on a device connection flow. Each false value seen by observeConnection
 * bumps disconnectVersion, notifies attached controllers and calls onConnectionRequired.
 * requestPlayback rejects a request if a disconnect arrived while it waited.
 */
package com.zalvoza.translator.features.textbooks

import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessDialogAction
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessDialogState
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow

class TextbookDeviceSession(
    private val connectionState: StateFlow<Boolean>,
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val onConnectionRequired: () -> Unit,
) {
    /**
     * Insertion-ordered map of controllers to disconnect callbacks; re-attaching a controller
     * replaces its callback.
     */
    private val playbacks = linkedMapOf<TextbookPlaybackController, () -> Unit>()
    /**
     * Counts observed disconnects so a suspended playback request can detect one that happened
     * meanwhile.
     */
    var disconnectVersion = 0
        private set

    suspend fun observeConnection() {
        connectionState.collect { isConnected ->
            if (!isConnected) {
                disconnectVersion += 1
                pausePlayback()
                onConnectionRequired()
            }
        }
    }

    suspend fun requestPlayback(): Boolean {
        // Example: version 2 is captured, then a disconnect during canProceed makes it 3, so the
        // request returns false even if readiness said yes.
        val requestedVersion = disconnectVersion
        val canProceed = readinessPresenter?.canProceed(JieliDeviceReadinessTrigger.PlaybackAction)
            ?: canContinuePlayback()
        currentCoroutineContext().ensureActive()
        // A disconnect while waiting for readiness invalidates this request.
        return canProceed && requestedVersion == disconnectVersion
    }

    /**
     * Checks the current connection without suspending; when disconnected it pauses playbacks and
     * requests a connection but leaves disconnectVersion unchanged.
     */
    fun canContinuePlayback(): Boolean =
        connectionState.value.also {
            if (!it) {
                pausePlayback()
                onConnectionRequired()
            }
        }

    private fun pausePlayback() {
        playbacks.forEach { (playback, onDisconnected) ->
            playback.onDeviceDisconnected()
            onDisconnected()
        }
    }

    fun attach(playback: TextbookPlaybackController, onDisconnected: () -> Unit) {
        playbacks[playback] = onDisconnected
    }

    fun detach(playback: TextbookPlaybackController) {
        playbacks.remove(playback)
    }

    companion object {
        /**
         * Dialog asking the user to connect over Bluetooth, whose confirm action opens Bluetooth
         * settings.
         */
        val dialogPresentation = JieliDeviceReadinessDialogState(
            title = "未检测到设备连接",
            message = "请使用手机蓝牙连接设备\n以继续语音识别与播报",
            confirmTitle = "去连接",
            confirmAction = JieliDeviceReadinessDialogAction.OpenBluetoothSettings,
        )
    }
}
