/*
 * Runs JieliOtaFeature against a StandInServer that serves /ota/manifest.json and a
 * StandInEarphone connected through JieliSdkManager. The device is described by two state flows,
 * presentation and connected, and observeOtaDeviceCheckTriggers watches them on the shared scope
 * to start device checks. deviceAppears sets both flows and waits for UpdateAvailable. One test
 * follows the red dot, the hardware prompt, the download and the transfer to a success toast and
 * firmware 1.0.1. The other checks that low battery opens the LowBattery dialog and an unavailable
 * network opens the network preflight dialog, leaving the firmware at 1.0.0.
 */
package com.zalvoza.translator.features.settings.ota

import com.jieli.bluetooth.standin.StandInEarphone
import com.zalvoza.translator.app.observeOtaDeviceCheckTriggers
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.core.JieliSdkManager
import com.zalvoza.translator.services.jieli.device.JieliDeviceBatteryState
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationAvailability
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationInfo
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState
import com.zalvoza.translator.services.jieli.ota.AndroidJieliOtaSdkAdapter
import com.zalvoza.translator.services.jieli.ota.JieliOtaOperationGuard
import com.zalvoza.translator.services.jieli.ota.JieliOtaPackageDownloader
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.services.network.NetworkReachabilityProviding
import com.zalvoza.translator.services.network.NetworkReachabilityStatus
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer

/**
 * Firmware upgrade through the stand-in upgrade server and earphone: the device check started by
 * the trigger key, the red dot and prompt, the package download and the transfer, and the
 * preflight refusals.
 */
@RunWith(RobolectricTestRunner::class)
class JieliOtaUpgradeTest {
    /**
     * With SupervisorJob, a failing child does not cancel the trigger observer or the feature's
     * other work; tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Toasts arrive from Dispatchers.Default threads while the test thread polls, hence
     * CopyOnWriteArrayList.
     */
    private val toasts = CopyOnWriteArrayList<AppToastModel>()
    /**
     * The trigger observer reads this and the connected flag, and the feature reads them through
     * deviceSnapshotProvider.
     */
    private val presentation = MutableStateFlow(JieliDevicePresentationState.Unavailable)
    private val connected = MutableStateFlow(false)
    /**
     * The preflight reads this through the currentStatus getter each time it asks, so a test can
     * switch it to Unavailable partway through.
     */
    private var network = NetworkReachabilityStatus.Available
    /**
     * One guard shared by the trigger observer and the feature; after a successful upgrade it no
     * longer reports one in progress.
     */
    private val guard = JieliOtaOperationGuard()
    private lateinit var server: StandInServer
    private lateinit var networkPreflight: NetworkPreflightPresenter
    private lateinit var feature: JieliOtaFeature

    @Before
    fun setUp() {
        // Resets StandInEarphone's shared state before and after each test, so firmware written in
        // one test does not carry into the next.
        StandInEarphone.reset()
        server = StandInServer.start(0)
        val context = RuntimeEnvironment.getApplication()
        val sdk = JieliSdkManager.create(context)
        // Connects through the SDK's Bluetooth manager and waits up to 5 seconds, in 10 ms steps,
        // until the earphone reports connected.
        sdk.bluetoothManager.connect(StandInEarphone.device(), 0)
        runBlocking { withTimeout(5_000) { while (!StandInEarphone.isConnected()) delay(10) } }
        networkPreflight = NetworkPreflightPresenter(object : NetworkReachabilityProviding {
            override val currentStatus get() = network
        })
        // The feature takes device state from the two flows at the moment it asks, through
        // deviceSnapshotProvider, which is how the battery change in the second test reaches it.
        feature = JieliOtaFeature(
            manifestUrl = "${server.url()}/ota/manifest.json",
            packageDownloader = JieliOtaPackageDownloader(cacheDirectory = File(context.cacheDir, "ota")),
            sdkAdapter = AndroidJieliOtaSdkAdapter(context, sdk),
            networkPreflightPresenter = networkPreflight,
            deviceSnapshotProvider = { JieliOtaDeviceSnapshot.from(presentation.value, connected.value) },
            toastSink = object : AppToastSink {
                override fun show(toast: AppToastModel) { toasts += toast }
            },
            operationGuard = guard,
            scope = scope,
        )
        // Turns presentation and connection changes into device checks; it runs until tearDown
        // cancels the scope.
        scope.launch { observeOtaDeviceCheckTriggers(presentation, connected, guard, feature) }
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
        StandInEarphone.reset()
    }

    /**
     * Publishes a Ready, connected device with the earphone's address, its current firmware and
     * the given battery, sets connected, and then waits up to 5 seconds for the check against the
     * manifest to reach UpdateAvailable.
     */
    private suspend fun deviceAppears(batteryPercent: Int) {
        presentation.value = JieliDevicePresentationState(
            preflightStatus = JieliScanPreflightStatus.Ready,
            availability = JieliDevicePresentationAvailability.Connected,
            device = JieliDevicePresentationInfo(
                name = "StandIn Earphone",
                address = StandInEarphone.device().address,
                firmwareVersion = StandInEarphone.firmwareVersion(),
                batteryState = JieliDeviceBatteryState(batteryPercent, isCharging = false),
            ),
        )
        connected.value = true
        withTimeout(5_000) { feature.state.first { it.phase == JieliOtaViewPhase.UpdateAvailable } }
    }

    @Test
    fun newerManifestShowsTheRedDotAndTheUpgradeRunsToSuccess() = runBlocking {
        // 80% battery is enough to upgrade.
        deviceAppears(batteryPercent = 80)

        // The red dot and the prompt follow the phase on the feature's own scope.
        withTimeout(5_000) { feature.notificationRedDot.first { it } }
        // The prompt's source is Hardware, and the manifest offers 1.0.1 as the latest version.
        assertEquals(JieliOtaPromptSource.Hardware, withTimeout(5_000) { feature.promptState.first { it != null } }?.source)
        assertEquals("1.0.1", feature.state.value.hardwareLatestVersion)

        // The test waits for the success toast, polling up to 10 seconds, instead of relying on
        // when startHardwareUpgrade returns.
        feature.startHardwareUpgrade()
        withTimeout(10_000) { while (toasts.none { it.message == "硬件升级成功" }) delay(20) }

        // The earphone now reports 1.0.1, the feature takes that as the current version so the
        // phase is UpToDate, and the guard is released.
        assertEquals("1.0.1", StandInEarphone.firmwareVersion())
        assertEquals(JieliOtaViewPhase.UpToDate, feature.state.value.phase)
        assertEquals("1.0.1", feature.state.value.hardwareCurrentVersion)
        assertFalse(guard.isUpgradeInProgress)
    }

    @Test
    fun upgradeIsRefusedOnLowBatteryAndWhenOffline() = runBlocking {
        // 5% battery still reaches UpdateAvailable; only the upgrade itself is refused.
        deviceAppears(batteryPercent = 5)
        // A device that could not upgrade gets no dot and no prompt.
        assertFalse(feature.notificationRedDot.value)

        // Refused before any transfer, with the LowBattery dialog shown.
        feature.startHardwareUpgrade()
        assertEquals(JieliOtaDialogState.LowBattery, feature.dialogState.value)

        feature.dismissDialog()
        // After the dialog is dismissed the battery goes to 60%, so the next attempt passes the
        // battery check and reaches the network check.
        presentation.value = presentation.value.copy(
            device = presentation.value.device?.copy(batteryState = JieliDeviceBatteryState(60, isCharging = false)),
        )
        network = NetworkReachabilityStatus.Unavailable
        // With the network Unavailable, the refusal comes from the network preflight, which sets
        // its own dialog state.
        feature.startHardwareUpgrade()
        assertNotNull(networkPreflight.dialogState.value)

        // Neither refusal changed the phase or the earphone's firmware.
        assertEquals(JieliOtaViewPhase.UpdateAvailable, feature.state.value.phase)
        assertEquals("1.0.0", StandInEarphone.firmwareVersion())
    }
}
