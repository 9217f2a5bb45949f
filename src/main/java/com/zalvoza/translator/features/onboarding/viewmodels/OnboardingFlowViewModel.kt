/*
 * Drives a two-stage onboarding screen held in Compose snapshot state. The first stage gathers
 * Bluetooth permission, location permission, the system location service and a live device
 * connection. The second stage is a slide carousel that ends onboarding. Permission and service
 * values are re-read from their providers at most entry points rather than trusted from cache, and
 * refreshReadiness is the one place that asks the readiness controller to connect. An optional
 * coroutine scope lets the view model follow connection changes pushed by the controller.
 * Finishing the last slide persists completion through the store and then calls onComplete.
 */
package com.zalvoza.translator.features.onboarding.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalvoza.translator.features.onboarding.persistence.OnboardingCompletionStoring
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessControlling
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessResult
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.BluetoothPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationServiceProviding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When scope is null no connection flow is collected, so the connection flags change only through
 * refreshReadiness and the module-internal setters.
 */
class OnboardingFlowViewModel(
    private val bluetoothPermissionProvider: BluetoothPermissionProviding,
    private val locationPermissionProvider: LocationPermissionProviding,
    private val locationService: LocationServiceProviding,
    private val readinessController: JieliDeviceReadinessControlling,
    private val completionStore: OnboardingCompletionStoring,
    val slides: List<OnboardingSlide>,
    private val onComplete: () -> Unit,
    scope: CoroutineScope? = null,
) {
    /**
     * These initial values are snapshots of the providers taken at construction; later calls
     * overwrite them with fresh reads.
     */
    var authorization by mutableStateOf(bluetoothPermissionProvider.authorization)
        private set
    var locationAuthorization by mutableStateOf(locationPermissionProvider.authorization)
        private set
    var isLocationServiceEnabled by mutableStateOf(locationService.isLocationServiceEnabled)
        private set
    var step by mutableStateOf(OnboardingStep.ReadinessCards)
        private set
    var currentSlideIndex by mutableIntStateOf(0)
        private set
    var isRequestingBluetoothPermission by mutableStateOf(false)
        private set
    var isRequestingLocationPermission by mutableStateOf(false)
        private set
    var isConnectingDevice by mutableStateOf(false)
        /**
         * This field and the two connection fields below are writable from anywhere in the module,
         * not only from this class.
         */
        internal set
    var deviceConnectionMessage by mutableStateOf(OnboardingDeviceConnectionMessage.None)
        internal set
    var isDeviceConnected by mutableStateOf(false)
        internal set
    var hasCompletedFlow by mutableStateOf(false)
        private set

    init {
        if (scope != null) {
            scope.launch {
                // Collection runs for the life of the supplied scope and mirrors controller pushes
                // into the same fields that refreshReadiness writes.
                readinessController.connectionState.collect { state ->
                    when (state) {
                        is JieliConnectionState.RcspReady -> {
                            isDeviceConnected = true
                            isConnectingDevice = false
                            deviceConnectionMessage = OnboardingDeviceConnectionMessage.None
                        }
                        JieliConnectionState.Disconnected,
                        is JieliConnectionState.Failed -> {
                            isDeviceConnected = false
                            isConnectingDevice = false
                            // The ConnectionRequired prompt is set only when all three
                            // prerequisites hold, so a drop while permissions are missing leaves
                            // the current message as it is.
                            if (authorization == BluetoothPermissionAuthorization.Authorized) {
                                if (locationAuthorization == LocationPermissionAuthorization.Authorized && isLocationServiceEnabled) {
                                    deviceConnectionMessage = OnboardingDeviceConnectionMessage.ConnectionRequired
                                }
                            }
                        }
                        // Intermediate states leave every field unchanged; isConnectingDevice is
                        // raised only by refreshReadiness, not by these states.
                        JieliConnectionState.Scanning,
                        is JieliConnectionState.Connecting,
                        is JieliConnectionState.Connected,
                        -> Unit
                    }
                }
            }
        }
    }

    val bluetoothPresentation: OnboardingBluetoothPermissionPresentation
        get() = OnboardingBluetoothPermissionPresentation(authorization)

    val canCompleteBluetoothStep: Boolean
        get() = authorization == BluetoothPermissionAuthorization.Authorized

    /**
     * These are the same four conditions as canStartDeviceConnection except that the last is
     * inverted, so at most one of the two is true at a time.
     */
    val canContinueToCarousel: Boolean
        get() {
            return authorization == BluetoothPermissionAuthorization.Authorized &&
                locationAuthorization == LocationPermissionAuthorization.Authorized &&
                isLocationServiceEnabled &&
                isDeviceConnected
        }

    val canStartDeviceConnection: Boolean
        get() {
            return authorization == BluetoothPermissionAuthorization.Authorized &&
                locationAuthorization == LocationPermissionAuthorization.Authorized &&
                isLocationServiceEnabled &&
                !isDeviceConnected
        }

    val isLocationPermissionReady: Boolean
        get() = isLocationServiceEnabled && locationAuthorization == LocationPermissionAuthorization.Authorized

    /**
     * With five slides the last index is 4; an empty list has no last index and yields false.
     */
    val isFinalSlide: Boolean
        get() = slides.indices.lastOrNull()?.let { currentSlideIndex == it } ?: false

    /**
     * Stays true on the final slide so the last advanceCarousel call can complete the flow; it
     * turns false once hasCompletedFlow is set.
     */
    val canAdvanceCarousel: Boolean
        get() = slides.isNotEmpty() && !hasCompletedFlow

    // Returns true when the permission ended up denied or restricted.
    suspend fun requestBluetoothPermission(): Boolean {
        // A concurrent call returns false at once, which a caller reads as not denied, without
        // waiting for the pending request.
        if (isRequestingBluetoothPermission) return false
        isRequestingBluetoothPermission = true
        try {
            authorization = bluetoothPermissionProvider.requestAuthorization()
        } finally {
            // Cleared in finally so a throwing provider does not leave the request flag stuck at
            // true.
            isRequestingBluetoothPermission = false
        }
        // refreshReadiness re-reads authorization from the provider, so the returned flag reflects
        // that later read, and it may also start a device connection.
        refreshReadiness()
        return authorization == BluetoothPermissionAuthorization.Denied || authorization == BluetoothPermissionAuthorization.Restricted
    }

    suspend fun requestInitialPermissions() {
        authorization = bluetoothPermissionProvider.authorization
        locationAuthorization = locationPermissionProvider.authorization
        isLocationServiceEnabled = locationService.isLocationServiceEnabled
        // Location is asked for only after Bluetooth ends up authorized, and only while the
        // location service is on.
        if (authorization != BluetoothPermissionAuthorization.Authorized) {
            requestBluetoothPermission()
        }
        if (authorization != BluetoothPermissionAuthorization.Authorized) return
        if (locationAuthorization != LocationPermissionAuthorization.Authorized) {
            if (!isLocationServiceEnabled) return
            requestLocationPermission()
            if (locationAuthorization != LocationPermissionAuthorization.Authorized) return
        }
        // When requestLocationPermission ran, it already called refreshReadiness; this second call
        // returns early if a connection is then up or in progress.
        refreshReadiness()
    }

    /**
     * Lighter than refreshReadiness: it re-reads Bluetooth authorization and the service flag but
     * leaves location authorization and connection state untouched.
     */
    fun refreshAuthorization() {
        authorization = bluetoothPermissionProvider.authorization
        isLocationServiceEnabled = locationService.isLocationServiceEnabled
    }

    suspend fun refreshReadiness() {
        authorization = bluetoothPermissionProvider.authorization
        locationAuthorization = locationPermissionProvider.authorization
        isLocationServiceEnabled = locationService.isLocationServiceEnabled
        if (
            authorization != BluetoothPermissionAuthorization.Authorized ||
            locationAuthorization != LocationPermissionAuthorization.Authorized ||
            !isLocationServiceEnabled
        ) {
            // Losing any prerequisite clears the connected flag, which also turns
            // canContinueToCarousel false.
            isDeviceConnected = false
            return
        }
        // Prevents a second ensureReady while one is pending or after a success.
        if (isDeviceConnected || isConnectingDevice) return
        isConnectingDevice = true
        deviceConnectionMessage = OnboardingDeviceConnectionMessage.None
        try {
            // Any result other than Ready is treated as needing a manual connection.
            if (readinessController.ensureReady(JieliDeviceReadinessTrigger.OnboardingRefresh) == JieliDeviceReadinessResult.Ready) {
                isDeviceConnected = true
                deviceConnectionMessage = OnboardingDeviceConnectionMessage.None
            } else {
                isDeviceConnected = false
                deviceConnectionMessage = OnboardingDeviceConnectionMessage.ConnectionRequired
            }
        } finally {
            // Cleared in finally so a throwing ensureReady does not block later attempts through
            // the guard above.
            isConnectingDevice = false
        }
    }

    fun updateCurrentSlideIndex(index: Int) {
        // Out-of-range indices are clamped rather than rejected.
        currentSlideIndex = clampedSlideIndex(index)
    }

    fun completeBluetoothStep() {
        // Both this and continueToCarousel gate on the full readiness check, including a connected
        // device, not on Bluetooth alone; otherwise the step stays put.
        if (canContinueToCarousel) step = OnboardingStep.FeatureCarousel
    }

    fun continueToCarousel() {
        if (canContinueToCarousel) step = OnboardingStep.FeatureCarousel
    }

    // Returns true when the permission ended up denied or restricted.
    suspend fun requestLocationPermission(): Boolean {
        if (isRequestingLocationPermission) return false
        isRequestingLocationPermission = true
        try {
            locationAuthorization = locationPermissionProvider.requestAuthorization()
        } finally {
            isRequestingLocationPermission = false
        }
        refreshReadiness()
        return locationAuthorization == LocationPermissionAuthorization.Denied ||
            locationAuthorization == LocationPermissionAuthorization.Restricted
    }

    suspend fun requestLocationPermissionReadiness(): OnboardingLocationPermissionAction {
        isLocationServiceEnabled = locationService.isLocationServiceEnabled
        // With the service off the user is sent to system settings before any permission prompt.
        if (!isLocationServiceEnabled) return OnboardingLocationPermissionAction.OpenLocationSettings
        // Uses the cached locationAuthorization rather than re-reading it. Denied still triggers a
        // request, and only a result of Denied or Restricted maps to OpenAppSettings. A request
        // already in flight returns false and maps to None.
        return when (locationAuthorization) {
            LocationPermissionAuthorization.NotDetermined,
            LocationPermissionAuthorization.Denied,
            ->
                if (requestLocationPermission()) {
                    OnboardingLocationPermissionAction.OpenAppSettings
                } else {
                    OnboardingLocationPermissionAction.None
                }
            LocationPermissionAuthorization.Authorized -> OnboardingLocationPermissionAction.None
            LocationPermissionAuthorization.Restricted -> OnboardingLocationPermissionAction.OpenAppSettings
        }
    }

    /**
     * Does not connect by itself: it re-reads the prerequisites, sets the message and returns true
     * only when the caller should proceed with connecting.
     */
    suspend fun handleDeviceConnectionAction(): Boolean {
        authorization = bluetoothPermissionProvider.authorization
        locationAuthorization = locationPermissionProvider.authorization
        isLocationServiceEnabled = locationService.isLocationServiceEnabled
        if (
            authorization != BluetoothPermissionAuthorization.Authorized ||
            locationAuthorization != LocationPermissionAuthorization.Authorized ||
            !isLocationServiceEnabled
        ) {
            deviceConnectionMessage = OnboardingDeviceConnectionMessage.CompleteRequiredPermissionsFirst
            return false
        }
        // Already connected: returns false and leaves the current message as it is.
        if (isDeviceConnected) return false
        deviceConnectionMessage = OnboardingDeviceConnectionMessage.ConnectionRequired
        return true
    }

    suspend fun advanceCarousel() {
        if (!canAdvanceCarousel) return
        // Re-clamps the current index before it is compared with the last index.
        updateCurrentSlideIndex(currentSlideIndex)

        if (!isFinalSlide) {
            // Example with five slides: index 2 becomes 3; at index 4 this branch is skipped and
            // the flow completes.
            updateCurrentSlideIndex(currentSlideIndex + 1)
            return
        }

        // Set before the store write, so canAdvanceCarousel blocks a repeat completion while
        // markOnboardingCompleted runs, and also if it throws.
        hasCompletedFlow = true
        completionStore.markOnboardingCompleted()
        onComplete()
    }

    /**
     * Empty slides yield 0; otherwise the index is coerced into range. With five slides, 7 becomes
     * 4 and -2 becomes 0.
     */
    private fun clampedSlideIndex(index: Int): Int =
        slides.indices.firstOrNull()?.let { first ->
            slides.indices.lastOrNull()?.let { last -> index.coerceIn(first, last) }
        } ?: 0

    companion object {
        /**
         * Five slides, each pairing artwork with a title and a description; advancing from the
         * fifth one completes onboarding.
         */
        val defaultSlides: List<OnboardingSlide> = listOf(
            OnboardingSlide(
                artworkResId = AppArtwork.onboardingFeature1,
                title = "实时翻译模式",
                description = "在家是孩子的“外教老师”，出门是全家的“随身翻译”！中外对话秒翻译，大人小孩都能用",
            ),
            OnboardingSlide(
                artworkResId = AppArtwork.onboardingFeature2,
                title = "语法纠错模式",
                description = "自动纠正语法错误，带你告别“中式英语”，练出地道口语",
            ),
            OnboardingSlide(
                artworkResId = AppArtwork.onboardingFeature3,
                title = "情景练习",
                description = "精心整理多个常用英语场景，帮助孩子沉浸式练习口语发音与用法",
            ),
            OnboardingSlide(
                artworkResId = AppArtwork.onboardingFeature4,
                title = "跟读训练",
                description = "点击英语生词，智能生成情景练习，单词发音与常见用法全掌握",
            ),
            OnboardingSlide(
                artworkResId = AppArtwork.onboardingFeature5,
                title = "设备按键指南",
                description = "长按AI键开始对话，便捷开启实时翻译，随时随地练习口语",
            ),
        )
    }
}
