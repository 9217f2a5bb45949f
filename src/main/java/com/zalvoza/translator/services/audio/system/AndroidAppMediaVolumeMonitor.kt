/*
 * Publishes the media (STREAM_MUSIC) volume as a 0–100 percentage in a StateFlow, but only while
 * media can play through a Bluetooth output; otherwise the value is null. The constructor
 * registers a settings observer and an audio device callback on the main handler, then takes a
 * first reading. Either source, or an explicit refresh, reads the volume again, and close
 * unregisters whichever registration succeeded.
 */
package com.zalvoza.translator.services.audio.system

import android.content.Context
import android.database.ContentObserver
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidAppMediaVolumeMonitor(
    context: Context,
    private val audioManager: AudioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : AppMediaVolumeMonitoring {
    private val appContext = context.applicationContext
    /**
     * Null means there is no Bluetooth media output or no usable max volume; it does not mean zero
     * volume.
     */
    private val mutableMediaVolumePercent = MutableStateFlow<Int?>(null)
    override val mediaVolumePercent: StateFlow<Int?> = mutableMediaVolumePercent.asStateFlow()

    private var contentObserverRegistered = false
    private var audioDeviceCallbackRegistered = false

    /**
     * Any change under Settings.System, descendants included, triggers a fresh reading, because
     * the observer does not filter by setting.
     */
    private val contentObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            refresh()
        }
    }

    /**
     * A connecting or disconnecting output can switch the value between a percentage and null, so
     * device changes also refresh.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refresh()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refresh()
        }
    }

    init {
        // Failures are swallowed and recorded, so close unregisters only what was actually
        // registered.
        contentObserverRegistered = runCatching {
            appContext.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                contentObserver,
            )
        }.isSuccess
        audioDeviceCallbackRegistered = runCatching {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
        }.isSuccess
        refresh()
    }

    override fun refresh() {
        mutableMediaVolumePercent.value = readMediaVolumePercent()
    }

    /**
     * Fixed-volume devices report false here.
     */
    override fun isMediaVolumeAdjustable(): Boolean = !audioManager.isVolumeFixed

    override fun close() {
        if (contentObserverRegistered) {
            runCatching { appContext.contentResolver.unregisterContentObserver(contentObserver) }
            contentObserverRegistered = false
        }
        if (audioDeviceCallbackRegistered) {
            runCatching { audioManager.unregisterAudioDeviceCallback(audioDeviceCallback) }
            audioDeviceCallbackRegistered = false
        }
    }

    private fun readMediaVolumePercent(): Int? {
        if (!hasBluetoothMediaOutput()) {
            return null
        }
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (maxVolume <= 0) {
            return null
        }
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // For example, a current volume of 7 with a max of 15 gives 46.67, which rounds to 47;
        // coerceIn keeps a current value above max at 100.
        return ((currentVolume.toDouble() / maxVolume.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
    }

    private fun hasBluetoothMediaOutput(): Boolean {
        // Before API 33 the A2DP and SCO flags decide; from API 33 the devices routed for playback
        // attributes are checked, and a query that throws counts as no Bluetooth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn
        }

        return runCatching {
            audioManager.getAudioDevicesForAttributes(playbackAudioAttributes())
        }.getOrDefault(emptyList()).any { device ->
            isBluetoothAudioType(device.type)
        }
    }

    /**
     * BLE headset and speaker types exist only from API 31, so they are checked only there.
     */
    private fun isBluetoothAudioType(type: Int): Boolean {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_HEARING_AID ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (
                        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                            type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                        )
                )
    }
}
