/*
 * Publishes, as a StateFlow, the address of the Bluetooth output that media playback is currently
 * routed to, plus whether that address can be resolved precisely on this API level. Several
 * independent signal sources feed one method, refresh: the SDK Bluetooth listener, a broadcast
 * receiver for ACL and A2DP intents, an AudioDeviceCallback, and, from API 30, MediaRouter2
 * callbacks. Refresh ignores every event payload and recomputes the whole state by asking
 * AudioManager which devices serve media attributes, then keeps a sink A2DP address, or a sink SCO
 * address as a fallback. Everything is registered in init and released once by close; after close,
 * refresh does nothing.
 */
package com.zalvoza.translator.services.jieli.audio

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRoute2Info
import android.media.MediaRouter2
import android.media.RouteDiscoveryPreference
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class AndroidJieliAudioRouteDeviceProvider(
    context: Context,
    private val sdkManager: JieliSdkManaging,
    private val audioManager: AudioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : JieliAudioRouteDeviceProviding {
    private val appContext = context.applicationContext
    /**
     * Seeded synchronously from the current routing, so collectors get a real value before any
     * listener fires.
     */
    private val mutableRouteDeviceState = MutableStateFlow(resolveRouteDeviceState())
    /**
     * Once true, it stays true: close returns early on a second call and refresh ignores late
     * callbacks.
     */
    private var isClosed = false
    private var isReceiverRegistered = false
    private var isAudioDeviceCallbackRegistered = false

    override val routeDeviceState: StateFlow<JieliAudioRouteDeviceState> = mutableRouteDeviceState.asStateFlow()

    /**
     * Each SDK event ignores its device and status and only triggers a full recomputation.
     */
    private val bluetoothCallback = object : BluetoothCallbackImpl() {
        override fun onBrEdrConnection(device: android.bluetooth.BluetoothDevice?, status: Int) {
            refresh()
        }

        override fun onA2dpStatus(device: android.bluetooth.BluetoothDevice?, status: Int) {
            refresh()
        }

        override fun onSwitchConnectedDevice(device: android.bluetooth.BluetoothDevice?) {
            refresh()
        }
    }

    /**
     * Any intent action outside the five in the filter falls through the when and is ignored.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED,
                ACTION_A2DP_ACTIVE_DEVICE_CHANGED -> refresh()
            }
        }
    }

    /**
     * Delivered on mainHandler; additions and removals both recompute rather than inspecting the
     * arrays.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            refresh()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            refresh()
        }
    }
    /**
     * Stays null below API 30 and is reset to null by close.
     */
    private var mediaRouter2Registration: RouteSignalRegistration? = null

    /**
     * This block sits after every property initializer, including mediaRouter2Registration, so the
     * assignment below is not overwritten by the = null initializer. The final refresh picks up
     * any route change between the seed value and registration.
     */
    init {
        sdkManager.bluetoothManager.addEventListener(bluetoothCallback)
        registerReceiver()
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
        isAudioDeviceCallbackRegistered = true
        mediaRouter2Registration = createMediaRouter2Registration()
        refresh()
    }

    override fun refresh() {
        if (isClosed) {
            return
        }
        // StateFlow skips assignments equal to the current value, by its equals, so repeated
        // callbacks with an unchanged route do not emit again.
        mutableRouteDeviceState.value = resolveRouteDeviceState()
    }

    override fun close() {
        if (isClosed) {
            return
        }
        // Set before teardown so callbacks arriving while listeners are removed cannot write new
        // state.
        isClosed = true
        // Each removal is wrapped separately, so one failure does not stop the remaining listeners
        // from being released.
        runCatching { sdkManager.bluetoothManager.removeEventListener(bluetoothCallback) }
        if (isReceiverRegistered) {
            runCatching { appContext.unregisterReceiver(bluetoothReceiver) }
            isReceiverRegistered = false
        }
        if (isAudioDeviceCallbackRegistered) {
            runCatching { audioManager.unregisterAudioDeviceCallback(audioDeviceCallback) }
            isAudioDeviceCallbackRegistered = false
        }
        mediaRouter2Registration?.close()
        mediaRouter2Registration = null
    }

    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(ACTION_A2DP_ACTIVE_DEVICE_CHANGED)
        }
        // The flag overload exists from API 33; marking the receiver exported lets broadcasts sent
        // by the system Bluetooth stack reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(bluetoothReceiver, filter)
        }
        isReceiverRegistered = true
    }

    private fun resolveRouteDeviceState(): JieliAudioRouteDeviceState {
        val snapshot = resolveActiveRouteSnapshot()
        return JieliAudioRouteDeviceState(
            activeRouteAddress = snapshot.selectedAddress,
            isPreciseRouteReadinessSupported = snapshot.isPreciseRouteReadinessSupported,
        )
    }

    /**
     * Example: on API 31, outputDeviceCandidatesForAttributes returns an empty list, so
     * selectedAddress is null and the readiness flag is false.
     */
    private fun resolveActiveRouteSnapshot(): RouteSnapshot {
        val activeOutput = selectJieliAudioRouteAddress(
            mediaAttributeOutputDeviceCandidates(audioManager),
        )
        // True exactly on the API levels where getAudioDevicesForAttributes is used below.
        val preciseRouteSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        return RouteSnapshot(
            selectedAddress = activeOutput,
            isPreciseRouteReadinessSupported = preciseRouteSupported,
        )
    }

    /**
     * Maps every device without filtering; selectObservedJieliAudioOutputAddress later drops
     * non-sinks and the Other type. A null productName becomes a null name.
     */
    private fun bluetoothOutputCandidates(
        devices: Array<out AudioDeviceInfo>,
    ): List<JieliAudioRouteOutputCandidate> =
        devices.map { device ->
            JieliAudioRouteOutputCandidate(
                type = when (device.type) {
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> JieliAudioRouteOutputType.Sco
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> JieliAudioRouteOutputType.A2dp
                    else -> JieliAudioRouteOutputType.Other
                },
                address = device.address,
                isSink = device.isSink,
                name = device.productName?.toString(),
            )
        }

    /**
     * Media usage with music content asks the system where ordinary playback would be routed.
     */
    private fun mediaAttributeOutputDeviceCandidates(
        audioManager: AudioManager,
    ): List<JieliAudioRouteOutputCandidate> =
        outputDeviceCandidatesForAttributes(
            audioManager = audioManager,
            usage = AudioAttributes.USAGE_MEDIA,
            contentType = AudioAttributes.CONTENT_TYPE_MUSIC,
        )

    private fun outputDeviceCandidatesForAttributes(
        audioManager: AudioManager,
        usage: Int,
        contentType: Int,
    ): List<JieliAudioRouteOutputCandidate> {
        // getAudioDevicesForAttributes was added in API 33, so older devices report no candidates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return emptyList()
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(contentType)
            .build()
        // Any exception from the query degrades to an empty list, which yields a null route
        // address instead of failing refresh.
        return runCatching {
            bluetoothOutputCandidates(audioManager.getAudioDevicesForAttributes(attributes).toTypedArray())
        }.getOrDefault(emptyList())
    }

    private fun createMediaRouter2Registration(): RouteSignalRegistration? {
        // MediaRouter2 was added in API 30; below that no route signals are registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }
        return MediaRouter2RouteSignalRegistration(
            context = appContext,
            mainHandler = mainHandler,
            refresh = ::refresh,
        ).also { registration ->
            registration.register()
        }
    }

    /**
     * Internal pairing of the selected address and the API-level flag before they are copied into
     * the public state.
     */
    private data class RouteSnapshot(
        val selectedAddress: String?,
        val isPreciseRouteReadinessSupported: Boolean,
    )

    private interface RouteSignalRegistration {
        fun close()
    }

    /**
     * Turns MediaRouter2 route, controller and transfer events into calls to the refresh function
     * it was given. Callbacks run on the main thread through the executor, and register and close
     * are each guarded by isRegistered, so repeated calls do nothing.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private class MediaRouter2RouteSignalRegistration(
        context: Context,
        mainHandler: Handler,
        private val refresh: () -> Unit,
    ) : RouteSignalRegistration {
        private val mediaRouter2 = MediaRouter2.getInstance(context.applicationContext)
        /**
         * Posting to mainHandler puts these callbacks on the same thread as the
         * AudioDeviceCallback.
         */
        private val executor = Executor { command -> mainHandler.post(command) }
        private var isRegistered = false

        private val routeCallback = object : MediaRouter2.RouteCallback() {
            override fun onRoutesAdded(routes: MutableList<MediaRoute2Info>) {
                refresh()
            }

            override fun onRoutesRemoved(routes: MutableList<MediaRoute2Info>) {
                refresh()
            }

            override fun onRoutesChanged(routes: MutableList<MediaRoute2Info>) {
                refresh()
            }

            override fun onRoutesUpdated(routes: MutableList<MediaRoute2Info>) {
                refresh()
            }
        }

        private val controllerCallback = object : MediaRouter2.ControllerCallback() {
            override fun onControllerUpdated(controller: MediaRouter2.RoutingController) {
                refresh()
            }
        }

        private val transferCallback = object : MediaRouter2.TransferCallback() {
            override fun onTransfer(
                oldController: MediaRouter2.RoutingController,
                newController: MediaRouter2.RoutingController,
            ) {
                refresh()
            }

            override fun onTransferFailure(requestedRoute: MediaRoute2Info) {
                refresh()
            }

            override fun onStop(controller: MediaRouter2.RoutingController) {
                refresh()
            }
        }

        fun register() {
            if (isRegistered) {
                return
            }
            // Discovers only routes with the live-audio feature; false requests passive discovery
            // rather than an active scan.
            val discoveryPreference = RouteDiscoveryPreference.Builder(
                listOf(MediaRoute2Info.FEATURE_LIVE_AUDIO),
                false,
            ).build()
            mediaRouter2.registerRouteCallback(executor, routeCallback, discoveryPreference)
            mediaRouter2.registerControllerCallback(executor, controllerCallback)
            mediaRouter2.registerTransferCallback(executor, transferCallback)
            isRegistered = true
        }

        override fun close() {
            if (!isRegistered) {
                return
            }
            // Each unregister is wrapped separately so one failure does not prevent the others.
            runCatching { mediaRouter2.unregisterRouteCallback(routeCallback) }
            runCatching { mediaRouter2.unregisterControllerCallback(controllerCallback) }
            runCatching { mediaRouter2.unregisterTransferCallback(transferCallback) }
            isRegistered = false
        }
    }

    companion object {
        /**
         * Active-device action for A2DP, written as a string literal and added to the receiver
         * filter alongside the public constants.
         */
        const val ACTION_A2DP_ACTIVE_DEVICE_CHANGED =
            "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED"
    }
}

/**
 * 从 Android 音频输出事件选择当前活动路由地址。
 */
internal fun selectJieliAudioRouteAddress(
    mediaAttributeOutputs: List<JieliAudioRouteOutputCandidate> = emptyList(),
): String? {
    // A non-empty list whose entries are all rejected still returns null from the delegate.
    if (mediaAttributeOutputs.isNotEmpty()) {
        return selectObservedJieliAudioOutputAddress(mediaAttributeOutputs)
    }
    return null
}

/**
 * 在路由事件返回的设备快照中选择稳定地址。
 *
 * 只考虑作为输出端的 A2DP 与 SCO 设备，A2DP 优先，SCO 作为兜底。
 */
internal fun selectObservedJieliAudioOutputAddress(
    audioOutputs: List<JieliAudioRouteOutputCandidate>,
): String? {
    // Non-sinks and Other types are dropped, then the list is sorted by type; sortedBy is stable,
    // so devices of the same type keep their original order. Example: an A2DP sink with a blank
    // address followed by an SCO sink with a valid address sorts A2DP first, its address is
    // rejected, and firstNotNullOfOrNull returns the SCO address.
    return audioOutputs
        .filter(JieliAudioRouteOutputCandidate::isSink)
        .filter {
            it.type == JieliAudioRouteOutputType.A2dp ||
                it.type == JieliAudioRouteOutputType.Sco
        }
        .sortedBy { output ->
            when (output.type) {
                // A lower key sorts first, which gives A2DP priority over SCO.
                JieliAudioRouteOutputType.A2dp -> 0
                JieliAudioRouteOutputType.Sco -> 1
                JieliAudioRouteOutputType.Other -> 2
            }
        }.firstNotNullOfOrNull { output ->
            output.address.takeValidBluetoothRouteAddress()
        }
}

/** 丢弃空白地址以及归一化后全为 0 的占位地址。 */
internal fun String?.takeValidBluetoothRouteAddress(): String? =
    this
        ?.takeIf(String::isNotBlank)
        ?.takeIf { address ->
            normalizedBluetoothRouteAddress(address).let { normalized ->
                normalized.isNotBlank() && normalized.any { it != '0' }
            }
        }
