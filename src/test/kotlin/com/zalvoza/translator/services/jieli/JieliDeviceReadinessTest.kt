/*
 * Builds the app's earphone stack over StandInEarphone for each test. The stack is the connection
 * service, scan coordinator, device and presentation coordinators, readiness controller and
 * presenter, mode command sender and RCSP event service. The tests observe state through the
 * connection state, the presenter's dialog state, collected toasts and device events, and the
 * presentation state. Scan preflight is a field read through lambdas, so a test can change it
 * before acting. The last test also runs onboarding against the same controller and a Preferences
 * DataStore.
 */
package com.zalvoza.translator.services.jieli

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.jieli.bluetooth.standin.StandInEarphone
import com.zalvoza.translator.features.onboarding.persistence.OnboardingDataStoreCompletionStore
import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingFlowViewModel
import com.zalvoza.translator.features.onboarding.viewmodels.OnboardingStep
import com.zalvoza.translator.services.jieli.connection.JieliBluetoothConnectionService
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliDeviceCandidateFilter
import com.zalvoza.translator.services.jieli.connection.JieliScanCoordinator
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.connection.JieliTargetProduct
import com.zalvoza.translator.services.jieli.core.JieliSdkManager
import com.zalvoza.translator.services.jieli.device.JieliDeviceCoordinator
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.jieli.device.JieliDeviceEventService
import com.zalvoza.translator.services.jieli.device.JieliDeviceModeCommandSender
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationCoordinator
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessController
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessDialogAction
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenter
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.jieli.device.JieliSdkRcspEventListener
import com.zalvoza.translator.services.jieli.device.JieliSdkRcspResponseSender
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.BluetoothPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationServiceProviding
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The preferencesDataStore delegate keeps one DataStore per file, so the two completion stores in
 * the onboarding test share it.
 */
private val Context.onboardingStoreUnderTest: DataStore<Preferences> by preferencesDataStore(
    name = "onboarding-completion.preferences_pb",
)

/**
 * The earphone jobs through the Jieli stand-in: readiness gate, device mode frames, battery and SN,
 * and onboarding up to a connected device.
 */
@RunWith(RobolectricTestRunner::class)
class JieliDeviceReadinessTest {
    // Runs the coordinators' and presenter's coroutines. tearDown cancels it after the service is
    // released.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val toasts = CopyOnWriteArrayList<AppToastModel>()
    private val events = CopyOnWriteArrayList<JieliDeviceEvent>()
    // Read through lambdas each time, so changing it before canProceed changes what the controller
    // and presentation see.
    private var preflight: JieliScanPreflightStatus = JieliScanPreflightStatus.Ready
    private lateinit var service: JieliBluetoothConnectionService
    private lateinit var deviceCoordinator: JieliDeviceCoordinator
    private lateinit var presentation: JieliDevicePresentationCoordinator
    private lateinit var presenter: JieliDeviceReadinessPresenter
    private lateinit var sender: JieliDeviceModeCommandSender
    private lateinit var controller: JieliDeviceReadinessController

    @Before
    fun setUp() {
        StandInEarphone.reset()
        val sdk = JieliSdkManager.create(RuntimeEnvironment.getApplication())
        service = JieliBluetoothConnectionService(sdk, JieliDeviceCandidateFilter(JieliTargetProduct(1, 1)))
        val scan = JieliScanCoordinator(preflight = { preflight }, scanner = service)
        // The device coordinator follows service.state and is given a provider that always returns
        // null.
        deviceCoordinator = JieliDeviceCoordinator(service.state, { null }, scope)
        presentation = JieliDevicePresentationCoordinator({ preflight }, service.state, deviceCoordinator, scope)
        // The controller reads preflight lazily, can trigger a scan or recover an existing
        // connection, and is given a five-second readiness timeout.
        controller = JieliDeviceReadinessController(
            preflightStatusProvider = { preflight },
            connectionStates = service.state,
            scanIfReady = scan::scanIfReady,
            recoverExistingConnection = service::recoverExistingConnection,
            deviceCoordinator = deviceCoordinator,
            presentationCoordinator = presentation,
            scope = scope,
            readinessTimeoutMillis = 5_000,
        )
        val toastSink = object : AppToastSink {
            override fun show(toast: AppToastModel) { toasts += toast }
        }
        presenter = JieliDeviceReadinessPresenter(controller, toastSink, scope)
        sender = JieliDeviceModeCommandSender(sdk)
        // Never stored in a field. It reads the current device from readySession on each event,
        // records every event, then forwards it to the device coordinator so presentation state
        // updates.
        JieliDeviceEventService(
            rcspEvents = JieliSdkRcspEventListener(sdk),
            rcspResponses = JieliSdkRcspResponseSender(sdk),
            currentDeviceProvider = { service.readySession?.device },
            onDeviceEvent = { event -> events += event; deviceCoordinator.onDeviceEvent(event) },
        ).start()
    }

    @After
    fun tearDown() {
        // Releases the connection before cancelling the scope, then resets the earphone for the
        // next test.
        service.release()
        scope.cancel()
        StandInEarphone.reset()
    }

    @Test
    fun scanConnectAndRcspReadyPassTheGateWithTheSuccessToast() = runBlocking {
        // The test expects canProceed to return true starting from no connection, with the service
        // at RcspReady, no dialog and the success toast.
        assertTrue(presenter.canProceed(JieliDeviceReadinessTrigger.UserRetry))

        assertTrue(service.state.value is JieliConnectionState.RcspReady)
        assertEquals(null, presenter.dialogState.value)
        assertTrue(toasts.any { it.style == AppToastStyle.Success && it.message == "连接成功" })
    }

    @Test
    fun missingBluetoothPermissionShowsThePermissionDialog() = runBlocking {
        // With Bluetooth permission missing, canProceed returns false and offers a permission
        // request. The service stays Disconnected, so no connection was made.
        preflight = JieliScanPreflightStatus.MissingBluetoothPermission

        assertFalse(presenter.canProceed(JieliDeviceReadinessTrigger.RecordAction))

        assertEquals(JieliDeviceReadinessDialogAction.RequestBluetoothPermission, presenter.dialogState.value?.confirmAction)
        assertTrue(service.state.value is JieliConnectionState.Disconnected)
    }

    @Test
    fun modeFrameBatteryAndSerialNumberReachTheAppState() = runBlocking {
        assertTrue(presenter.canProceed(JieliDeviceReadinessTrigger.UserRetry))

        // The test connects first, then drives the earphone. The 0x10 value is passed to
        // pressButton unexamined.
        StandInEarphone.pressButton(0x10)
        StandInEarphone.setBattery(42, true)
        sender.requestDeviceSerialNumber()
        // Waits up to five seconds for the serial number in the presentation state. flush runs
        // before the button and battery results are checked.
        withTimeout(5_000) { presentation.state.first { it.device?.serialNumber == "SN0000000001" } }
        StandInEarphone.flush()

        // The button press has to surface as a realtime-translation start event. The battery
        // values have to reach the presented device as 42 and charging.
        assertTrue(events.any { it is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart })
        val device = presentation.state.value.device
        assertEquals(42, device?.batteryState?.percent)
        assertEquals(true, device?.batteryState?.isCharging)
    }

    @Test
    fun onboardingWalksToAConnectedDeviceAndIsRemembered() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The permission fakes start NotDetermined and grant on request. The location service
        // reports enabled, so onboarding meets no blocker.
        val bluetooth = object : BluetoothPermissionProviding {
            override var authorization = BluetoothPermissionAuthorization.NotDetermined
            override suspend fun requestAuthorization() = BluetoothPermissionAuthorization.Authorized.also { authorization = it }
        }
        val location = object : LocationPermissionProviding {
            override var authorization = LocationPermissionAuthorization.NotDetermined
            override suspend fun requestAuthorization() = LocationPermissionAuthorization.Authorized.also { authorization = it }
        }
        val locationService = object : LocationServiceProviding {
            override val isLocationServiceEnabled = true
        }
        val store = OnboardingDataStoreCompletionStore(context.onboardingStoreUnderTest)
        val viewModel = OnboardingFlowViewModel(
            bluetooth, location, locationService, controller, store, OnboardingFlowViewModel.defaultSlides, onComplete = {},
        )

        // Requesting permissions is expected to go on through the shared controller to a connected
        // device.
        viewModel.requestInitialPermissions()
        assertTrue(viewModel.isDeviceConnected)
        viewModel.continueToCarousel()
        assertEquals(OnboardingStep.FeatureCarousel, viewModel.step)
        // Five advances take defaultSlides to completion in this test.
        repeat(5) { viewModel.advanceCarousel() }

        assertTrue(viewModel.hasCompletedFlow)
        // A fresh completion store over the same DataStore reads the flag back, proving it was
        // persisted and not only held in the view model.
        assertTrue(OnboardingDataStoreCompletionStore(context.onboardingStoreUnderTest).loadHasCompletedOnboarding())
    }
}
