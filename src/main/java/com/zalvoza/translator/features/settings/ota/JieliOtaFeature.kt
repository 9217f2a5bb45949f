/*
 * Coordinates the app and device firmware upgrade checks and runs the hardware upgrade, publishing
 * everything through four StateFlows: the view state, a combined red-dot flag, a single pending
 * prompt and a dialog. The software check fetches an Android config at most once per instance and
 * merges the result into the view state. The hardware check reads the device snapshot, fetches a
 * manifest and reduces it to an availability that gates startHardwareUpgrade. Starting an upgrade
 * runs the preflight and network checks, then launches a coroutine that downloads the package,
 * hands it to the SDK adapter, and maps each phase and the final result back onto the view state
 * captured before the run.
 */
package com.zalvoza.translator.features.settings.ota

import com.zalvoza.translator.services.jieli.ota.AndroidSoftwareUpgradeLaunching
import com.zalvoza.translator.services.jieli.ota.JieliOtaAvailability
import com.zalvoza.translator.services.jieli.ota.JieliOtaAvailabilityKind
import com.zalvoza.translator.services.jieli.ota.JieliOtaCheckReducer
import com.zalvoza.translator.services.jieli.ota.JieliOtaManifestFetcher
import com.zalvoza.translator.services.jieli.ota.JieliOtaManifestFetching
import com.zalvoza.translator.services.jieli.ota.JieliOtaOperationGuard
import com.zalvoza.translator.services.jieli.ota.JieliOtaPackageDownloading
import com.zalvoza.translator.services.jieli.ota.JieliOtaPreflightChecker
import com.zalvoza.translator.services.jieli.ota.JieliOtaPreflightResult
import com.zalvoza.translator.services.jieli.ota.JieliOtaSdkAdapter
import com.zalvoza.translator.services.jieli.ota.JieliOtaUpgradePhase
import com.zalvoza.translator.services.jieli.ota.JieliOtaUpgradeResult
import com.zalvoza.translator.services.jieli.ota.JieliSoftwareUpgradeAvailability
import com.zalvoza.translator.services.jieli.ota.JieliSoftwareUpgradeConfigFetcher
import com.zalvoza.translator.services.jieli.ota.JieliSoftwareUpgradeConfigFetching
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The defaults give a standalone instance: a no-op SDK adapter, a disconnected device and a
 * main-thread scope. The SupervisorJob keeps a failed upgrade job from cancelling the scope. A
 * null manifestUrl or softwareConfigUrl turns off that side's remote check.
 */
class JieliOtaFeature(
    initialState: JieliOtaViewState = JieliOtaViewState.upToDate(
        softwareCurrentVersion = "0.1.0",
        softwareLatestVersion = "0.1.0",
        hardwareCurrentVersion = null,
        hardwareLatestVersion = null
    ),
    initialNotificationRedDot: Boolean = false,
    private val manifestUrl: String? = null,
    private val softwareConfigUrl: String? = null,
    private val appVersion: String = "0.1.0",
    private val manifestFetcher: JieliOtaManifestFetching = JieliOtaManifestFetcher(),
    private val softwareConfigFetcher: JieliSoftwareUpgradeConfigFetching = JieliSoftwareUpgradeConfigFetcher(),
    private val softwareUpgradeLauncher: AndroidSoftwareUpgradeLaunching? = null,
    private val packageDownloader: JieliOtaPackageDownloading? = null,
    private val sdkAdapter: JieliOtaSdkAdapter = NoopJieliOtaSdkAdapter,
    private val networkPreflightPresenter: NetworkPreflightPresenter? = null,
    private val deviceSnapshotProvider: () -> JieliOtaDeviceSnapshot = { JieliOtaDeviceSnapshot.Disconnected },
    private val toastSink: AppToastSink? = null,
    private val presentDeviceDisconnected: () -> Unit = {},
    private val stopActiveExpressionWork: () -> Unit = {},
    private val operationGuard: JieliOtaOperationGuard = JieliOtaOperationGuard(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {
    private val mutableState = MutableStateFlow(initialState)
    private val mutableNotificationRedDot = MutableStateFlow(initialNotificationRedDot)
    private val mutablePromptState = MutableStateFlow<JieliOtaPromptState?>(null)
    private val mutableDialogState = MutableStateFlow<JieliOtaDialogState?>(null)
    // Holds the last hardware availability from a manifest check, or Disconnected. It is null
    // before any check and after a successful upgrade, and startHardwareUpgrade needs it to supply
    // a packageUrl.
    private var availability: JieliOtaAvailability? = null
    // This is an instance field, so a new feature instance checks again.
    private var hasCheckedSoftwareUpgradeThisProcess = false
    private var hasHandledSoftwareUpdateNotificationThisProcess = false
    private var hasHandledHardwareUpdateNotificationThisProcess = false
    // Set by the mark methods. A prompt that arrives while the page is visible only clears the
    // matching red dot and is not shown.
    private var isOtaUpgradePageVisible = false
    // Starts as up to date, comparing appVersion with the initial state's latest version, until
    // checkSoftwareUpgradeIfNeeded replaces it.
    private var softwareAvailability = JieliSoftwareUpgradeAvailability.upToDate(
        currentVersion = appVersion,
        latestVersion = initialState.softwareLatestVersion
    )
    // A red dot passed in at construction is kept only for the side whose upgrade button the
    // initial state shows.
    private var softwareNotificationRedDot = initialNotificationRedDot && initialState.showsSoftwareUpgradeButton
    private var hardwareNotificationRedDot = initialNotificationRedDot && initialState.showsHardwareUpgradeButton
    // The running download-and-upgrade coroutine, which is replaced each time a new upgrade
    // starts.
    private var upgradeJob: Job? = null

    val state: StateFlow<JieliOtaViewState> = mutableState.asStateFlow()
    val notificationRedDot: StateFlow<Boolean> = mutableNotificationRedDot.asStateFlow()
    val promptState: StateFlow<JieliOtaPromptState?> = mutablePromptState.asStateFlow()
    val dialogState: StateFlow<JieliOtaDialogState?> = mutableDialogState.asStateFlow()
    val isUpgradeInProgress: Boolean
        get() = mutableState.value.phase == JieliOtaViewPhase.InProgress

    // True only when the last hardware check found a mandatory update. It becomes false once a
    // successful upgrade clears availability.
    val isMandatoryUpdateAvailable: Boolean
        get() = availability?.kind == JieliOtaAvailabilityKind.UpdateAvailable && availability?.mandatory == true

    suspend fun checkSoftwareUpgradeIfNeeded() {
        if (hasCheckedSoftwareUpgradeThisProcess) {
            return
        }
        // The flag is set before the fetch, so a failed fetch is not retried in this instance.
        hasCheckedSoftwareUpgradeThisProcess = true
        val configUrl = softwareConfigUrl
        if (configUrl == null) {
            // Without a config URL, the app is treated as up to date by comparing appVersion with
            // itself.
            applySoftwareAvailability(JieliSoftwareUpgradeAvailability.upToDate(appVersion, appVersion))
            return
        }
        // Fetch errors are swallowed, so softwareAvailability keeps its previous value.
        runCatching { softwareConfigFetcher.fetchConfig(configUrl) }
            .onSuccess { config ->
                applySoftwareAvailability(
                    JieliSoftwareUpgradeAvailability.evaluate(appVersion, config.android)
                )
            }
    }

    suspend fun checkWhenDeviceVersionAvailable() {
        // Returning here keeps a running upgrade's progress state from being overwritten.
        if (mutableState.value.phase == JieliOtaViewPhase.InProgress) {
            return
        }

        val snapshot = deviceSnapshotProvider()
        // Without a connected device that reports a firmware version, the hardware side collapses
        // to up to date, with both versions set to the snapshot's value, which may be null.
        if (!snapshot.isConnected || snapshot.firmwareVersion == null) {
            availability = JieliOtaAvailability(
                kind = JieliOtaAvailabilityKind.Disconnected,
                manifestUrl = manifestUrl
            )
            mutableState.value = JieliOtaViewState.upToDate(
                softwareCurrentVersion = appVersion,
                softwareLatestVersion = softwareAvailability.latestVersion,
                hardwareCurrentVersion = snapshot.firmwareVersion,
                hardwareLatestVersion = snapshot.firmwareVersion
            ).withSoftwareAvailability(softwareAvailability)
            hardwareNotificationRedDot = false
            recomputeNotificationRedDot()
            // A pending prompt is kept while a software update is still on offer.
            if (!softwareAvailability.isUpdateAvailable) {
                mutablePromptState.value = null
            }
            mutableDialogState.value = null
            return
        }

        val configuredManifestUrl = manifestUrl
        // With no manifest configured, the latest hardware version is shown as null and
        // availability is left as it was.
        if (configuredManifestUrl == null) {
            mutableState.value = JieliOtaViewState.upToDate(
                softwareCurrentVersion = appVersion,
                softwareLatestVersion = softwareAvailability.latestVersion,
                hardwareCurrentVersion = snapshot.firmwareVersion,
                hardwareLatestVersion = null
            ).withSoftwareAvailability(softwareAvailability)
            hardwareNotificationRedDot = false
            recomputeNotificationRedDot()
            return
        }

        // Shows the checking state while the manifest fetch suspends.
        mutableState.value = mutableState.value.checking(
            softwareCurrentVersion = appVersion,
            softwareLatestVersion = softwareAvailability.latestVersion,
            hardwareCurrentVersion = snapshot.firmwareVersion
        )
        runCatching { manifestFetcher.fetchManifest(configuredManifestUrl) }
            .onSuccess { manifest ->
                val result = JieliOtaCheckReducer.reduce(
                    currentVersion = snapshot.firmwareVersion,
                    manifest = manifest,
                    manifestUrl = configuredManifestUrl
                )
                availability = result.availability
                mutableState.value = JieliOtaViewState.fromAvailability(result.availability, softwareAvailability)
                // May raise the hardware prompt and set its red dot.
                handleNotificationIfNeeded(result.availability)
            }
            .onFailure {
                // On a fetch failure the hardware side shows as up to date, with no toast, and
                // availability is left unchanged.
                mutableState.value = JieliOtaViewState.upToDate(
                    softwareCurrentVersion = appVersion,
                    softwareLatestVersion = softwareAvailability.latestVersion,
                    hardwareCurrentVersion = snapshot.firmwareVersion,
                    hardwareLatestVersion = snapshot.firmwareVersion
                ).withSoftwareAvailability(softwareAvailability)
            }
    }

    // Opening the upgrade page clears both red dots but leaves any pending prompt in place.
    fun markOtaUpgradePageAppeared() {
        isOtaUpgradePageVisible = true
        softwareNotificationRedDot = false
        hardwareNotificationRedDot = false
        recomputeNotificationRedDot()
    }

    fun markOtaUpgradePageDisappeared() {
        isOtaUpgradePageVisible = false
    }

    fun dismissPrompt() {
        mutablePromptState.value = null
    }

    fun dismissDialog() {
        mutableDialogState.value = null
    }

    // Tries the market URL first and stops only if the launcher reports success. Otherwise it
    // opens the fallback URL. The error toast appears only when there is no fallback URL at all.
    fun startSoftwareUpgrade() {
        if (!softwareAvailability.isUpdateAvailable) {
            return
        }
        val marketUrl = softwareAvailability.marketUrl
        val fallbackUrl = softwareAvailability.fallbackUrl
        if (marketUrl != null && softwareUpgradeLauncher?.openMarketUrl(marketUrl) == true) {
            return
        }
        if (fallbackUrl != null) {
            softwareUpgradeLauncher?.openFallbackUrl(fallbackUrl)
        } else {
            toastSink?.show(
                AppToastModel(
                    message = "软件升级地址不可用，请稍后再试",
                    style = AppToastStyle.Error,
                    accessory = AppToastAccessory.None,
                    durationNanoseconds = AppToastDurations.Standard
                )
            )
        }
    }

    // Stores the result and merges it into the current view state. Only an available update can
    // reach the software prompt.
    private fun applySoftwareAvailability(availability: JieliSoftwareUpgradeAvailability) {
        softwareAvailability = availability
        mutableState.value = mutableState.value.withSoftwareAvailability(availability)
        if (!availability.isUpdateAvailable) {
            softwareNotificationRedDot = false
            recomputeNotificationRedDot()
            return
        }
        // Software prompts raised through this path are never mandatory.
        handleNotificationIfNeeded(false)
    }

    fun startHardwareUpgrade() {
        val currentAvailability = availability ?: return
        val packageUrl = currentAvailability.packageUrl ?: return
        // Requiring the UpdateAvailable phase also ignores repeated taps once the phase has moved
        // to InProgress.
        if (mutableState.value.phase != JieliOtaViewPhase.UpdateAvailable) {
            return
        }

        // Checks run in order: device connection first, then battery, using the 10 percent
        // threshold and charging state read by the checker.
        when (makePreflightChecker().validate()) {
            JieliOtaPreflightResult.DeviceDisconnected -> {
                presentDeviceDisconnected()
                return
            }

            JieliOtaPreflightResult.LowBattery -> {
                mutableDialogState.value = JieliOtaDialogState.LowBattery
                return
            }

            JieliOtaPreflightResult.Passed -> Unit
        }

        // A null presenter skips the network check. Only an explicit false stops the upgrade.
        if (networkPreflightPresenter?.canProceed(NetworkRequiredFeatureName) == false) {
            return
        }

        startHardwareUpgradeAfterPreflight(packageUrl)
    }

    private fun startHardwareUpgradeAfterPreflight(packageUrl: String) {
        // Without a downloader nothing happens and the state stays unchanged.
        val downloader = packageDownloader ?: return
        // This pre-upgrade state is the base for every progress update. It is restored on download
        // failure, SDK failure or cancellation.
        val previousState = mutableState.value
        mutableState.value = previousState.inProgress(progress = 0f, statusText = "升级包下载中")
        // The guard opened here is closed in runUpgrade's finally block.
        operationGuard.beginUpgrade()
        stopActiveExpressionWork()

        // Any earlier job is cancelled so that only one run writes progress into the state.
        upgradeJob?.cancel()
        upgradeJob = scope.launch {
            runUpgrade(packageUrl, downloader, previousState)
        }
    }

    // Handles the hardware side: it clears the hardware dot when there is no update, and otherwise
    // prompts at most once per instance.
    private fun handleNotificationIfNeeded(availability: JieliOtaAvailability) {
        if (availability.kind != JieliOtaAvailabilityKind.UpdateAvailable) {
            hardwareNotificationRedDot = false
            recomputeNotificationRedDot()
            return
        }
        if (hasHandledHardwareUpdateNotificationThisProcess) {
            return
        }
        hasHandledHardwareUpdateNotificationThisProcess = true
        // A disconnected device or low battery suppresses the prompt. Because the flag is already
        // set, later checks in this instance will not prompt for hardware again.
        if (makePreflightChecker().validate() != JieliOtaPreflightResult.Passed) {
            hardwareNotificationRedDot = false
            recomputeNotificationRedDot()
            return
        }
        if (isOtaUpgradePageVisible) {
            hardwareNotificationRedDot = false
            recomputeNotificationRedDot()
            return
        }

        hardwareNotificationRedDot = true
        recomputeNotificationRedDot()
        // The single prompt slot means this replaces any pending software prompt.
        mutablePromptState.value = JieliOtaPromptState(
            source = JieliOtaPromptSource.Hardware,
            isMandatory = availability.mandatory
        )
    }

    // The software counterpart of the method above. It raises the prompt at most once per instance
    // and skips it while the upgrade page is visible.
    private fun handleNotificationIfNeeded(isMandatory: Boolean) {
        if (hasHandledSoftwareUpdateNotificationThisProcess) {
            return
        }
        hasHandledSoftwareUpdateNotificationThisProcess = true
        if (isOtaUpgradePageVisible) {
            softwareNotificationRedDot = false
            recomputeNotificationRedDot()
            return
        }

        softwareNotificationRedDot = true
        recomputeNotificationRedDot()
        mutablePromptState.value = JieliOtaPromptState(
            source = JieliOtaPromptSource.Software,
            isMandatory = isMandatory
        )
    }

    private fun recomputeNotificationRedDot() {
        // The badge shows if either side has a pending red dot. For example, software false and
        // hardware true gives true.
        mutableNotificationRedDot.value = softwareNotificationRedDot || hardwareNotificationRedDot
    }

    // Each lambda reads a fresh snapshot, so every validate call sees the current connection and
    // battery values.
    private fun makePreflightChecker(): JieliOtaPreflightChecker =
        JieliOtaPreflightChecker(
            isDeviceConnected = { deviceSnapshotProvider().isConnected },
            batteryPercent = { deviceSnapshotProvider().batteryPercent },
            isBatteryCharging = { deviceSnapshotProvider().isBatteryCharging },
            minimumBatteryPercent = MinimumHardwareUpgradeBatteryPercent
        )

    private suspend fun runUpgrade(
        packageUrl: String,
        downloader: JieliOtaPackageDownloading,
        baseState: JieliOtaViewState
    ) {
        try {
            // Download progress is drawn over baseState, so fields changed elsewhere during the
            // run are not carried over.
            val downloadResult = runCatching {
                downloader.downloadPackage(packageUrl) { progress ->
                    mutableState.value = baseState.inProgress(progress = progress, statusText = "升级包下载中")
                }
            }
            downloadResult
                .onSuccess { file ->
                    mutableState.value = baseState.inProgress(progress = 0f, statusText = "校验文件中")
                    val upgradeResult = sdkAdapter.startUpgrade(file) { phase ->
                        applyUpgradePhase(phase, baseState)
                    }
                    // Maps the final result onto the view state, using the same base state as the
                    // phase updates.
                    applyUpgradeResult(upgradeResult, baseState)
                }
                .onFailure {
                    // A failed download restores the pre-upgrade state and shows the shared
                    // failure toast.
                    mutableState.value = baseState
                    toastSink?.show(
                        AppToastModel(
                            message = HardwareUpgradeFailureMessage,
                            style = AppToastStyle.Error,
                            accessory = AppToastAccessory.None,
                            durationNanoseconds = AppToastDurations.Standard
                        )
                    )
                }
        } finally {
            // Releases the operation guard on every outcome, including exceptions thrown by the
            // SDK adapter.
            operationGuard.endUpgrade()
        }
    }

    // Maps each SDK phase onto an in-progress state built on the base state, with a phase-specific
    // status text.
    private fun applyUpgradePhase(phase: JieliOtaUpgradePhase, baseState: JieliOtaViewState) {
        mutableState.value = when (phase) {
            is JieliOtaUpgradePhase.Preparing -> baseState.inProgress(phase.progress, "校验文件中")
            is JieliOtaUpgradePhase.Upgrading -> baseState.inProgress(phase.progress, "硬件升级中，请不要关闭奇多多口语宝")
            // Progress never drops below 0.9 here and never moves backwards. For example, 0.95
            // stays 0.95, while 0.4 jumps to 0.9.
            JieliOtaUpgradePhase.WaitingReconnect -> baseState.inProgress(
                progress = max(mutableState.value.progress, 0.9f),
                statusText = "等待设备回连"
            )

            JieliOtaUpgradePhase.Rebooting -> baseState.inProgress(1f, "设备重启中")
        }
    }

    private fun applyUpgradeResult(result: JieliOtaUpgradeResult, baseState: JieliOtaViewState) {
        when (result) {
            // After success, the hardware current version is set to the base state's latest
            // version. Clearing availability makes startHardwareUpgrade return early until the
            // next check.
            JieliOtaUpgradeResult.Success -> {
                mutableState.value = JieliOtaViewState.upToDate(
                    softwareCurrentVersion = baseState.softwareCurrentVersion,
                    softwareLatestVersion = baseState.softwareLatestVersion,
                    hardwareCurrentVersion = baseState.hardwareLatestVersion,
                    hardwareLatestVersion = baseState.hardwareLatestVersion
                ).withSoftwareAvailability(softwareAvailability)
                availability = null
                toastSink?.showSuccess("硬件升级成功")
            }

            is JieliOtaUpgradeResult.Failure -> {
                mutableState.value = baseState
                toastSink?.show(
                    AppToastModel(
                        message = HardwareUpgradeFailureMessage,
                        style = AppToastStyle.Error,
                        accessory = AppToastAccessory.None,
                        durationNanoseconds = AppToastDurations.Standard
                    )
                )
            }

            // A cancelled upgrade restores the prior state without a toast.
            JieliOtaUpgradeResult.Cancelled -> {
                mutableState.value = baseState
            }
        }
    }

    private companion object {
        /**
         * The battery percentage below which the preflight checker reports low battery.
         */
        const val MinimumHardwareUpgradeBatteryPercent = 10
        /**
         * The feature name passed to the network preflight presenter.
         */
        const val NetworkRequiredFeatureName = "硬件升级"
        const val HardwareUpgradeFailureMessage = "设备升级失败，请重试"
    }
}
