/*
 * Builds the app's main route from concrete services and renders its main flow. makeRouteContainer
 * constructs, in turn, the earphone runtime and readiness chain, network and playback, shared
 * speech recognition, text-to-speech, the vocabulary book, scenario practice, translation,
 * correction, settings with upgrades, and the app prompts. It returns them wrapped in a route
 * container with launch, foreground, background and dispose callbacks. Nearly every object shares
 * one coroutine scope that the dispose callback cancels, and many read the same connection state
 * flow. The expression header and TranslatorAppMainFlowView share one route state, which reaches
 * the view through a composition local together with the prompt objects; the view switches screens
 * on that state and lays the prompt overlays on top.
 */
package com.zalvoza.translator.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.zalvoza.translator.TranslatorApplication
import com.zalvoza.translator.features.expression.correction.persistence.CorrectionHistoryStartupLoader
import com.zalvoza.translator.features.expression.correction.persistence.RoomCorrectionHistoryStore
import com.zalvoza.translator.features.expression.correction.screen.CorrectionExpressionContentOwner
import com.zalvoza.translator.features.expression.correction.session.CorrectionSessionCoordinator
import com.zalvoza.translator.features.expression.correction.viewmodels.CorrectionExpressionViewModel
import com.zalvoza.translator.features.expression.foundation.persistence.ExpressionHistoryDatabase
import com.zalvoza.translator.features.expression.shell.CorrectionExpressionRecognitionSessionAdapter
import com.zalvoza.translator.features.expression.shell.ExpressionFeature
import com.zalvoza.translator.features.expression.shell.TranslationExpressionRecognitionSessionAdapter
import com.zalvoza.translator.features.expression.shell.ExpressionScreenDependencies
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageDataStoreSettingsStore
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageSelectionState
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageSettingsLoadResult
import com.zalvoza.translator.features.expression.translation.persistence.RoomTranslationHistoryStore
import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryStartupLoader
import com.zalvoza.translator.features.expression.translation.screen.TranslationExpressionContentOwner
import com.zalvoza.translator.features.expression.translation.session.TranslationSessionCoordinator
import com.zalvoza.translator.features.expression.translation.viewmodels.TranslationExpressionViewModel
import com.zalvoza.translator.features.onboarding.persistence.DataStoreBackgroundRunPromptStore
import com.zalvoza.translator.features.onboarding.persistence.OnboardingDataStoreCompletionStore
import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeComposition
import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeFeature
import com.zalvoza.translator.features.scenariopractice.persistence.HttpScenarioPracticeRemoteSystemContentProvider
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackOpusGate
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.settings.components.SettingsRowKind
import com.zalvoza.translator.features.settings.ota.JieliOtaDeviceSnapshot
import com.zalvoza.translator.features.settings.ota.JieliOtaFeature
import com.zalvoza.translator.services.jieli.ota.JieliOtaOperationGuard
import com.zalvoza.translator.features.vocabularybook.HttpEcdictDictionaryProvider
import com.zalvoza.translator.features.vocabularybook.RoomVocabularyBookStore
import com.zalvoza.translator.features.vocabularybook.UnavailableEcdictDictionaryProvider
import com.zalvoza.translator.features.vocabularybook.VocabularyAddService
import com.zalvoza.translator.features.vocabularybook.VocabularyBookDatabase
import com.zalvoza.translator.features.vocabularybook.VocabularyBookFeature
import com.zalvoza.translator.features.vocabularybook.VocabularyBookViewModel
import com.zalvoza.translator.features.vocabularybook.VocabularyDeletionService
import com.zalvoza.translator.features.vocabularybook.VocabularyPlaybackService
import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.asr.funasr.AndroidFunAsrDialogAdapter
import com.zalvoza.translator.services.audio.AppAudioOwnerCoordinator
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinator
import com.zalvoza.translator.services.audio.jieli.AndroidJieliCaptureChannel
import com.zalvoza.translator.services.audio.jieli.JieliSdkRecordOperator
import com.zalvoza.translator.services.audio.volume.DataStoreMediaVolumePromptSettingStore
import com.zalvoza.translator.services.audio.volume.MediaVolumePromptPresenter
import com.zalvoza.translator.services.jieli.JieliAppRuntime
import com.zalvoza.translator.services.jieli.audio.AndroidJieliAudioRouteDeviceProvider
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteLostInterruptionHandler
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessPresenter
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessProvider
import com.zalvoza.translator.services.jieli.connection.AndroidJieliScanPreflight
import com.zalvoza.translator.services.jieli.connection.JieliTargetProduct
import com.zalvoza.translator.services.jieli.device.JieliDeviceCoordinator
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.jieli.device.JieliDeviceEventService
import com.zalvoza.translator.services.jieli.device.JieliDeviceInfo
import com.zalvoza.translator.services.jieli.device.JieliDeviceInfoService
import com.zalvoza.translator.services.jieli.device.JieliDeviceModeCommandSender
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationCoordinator
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessController
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenter
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenterActions
import com.zalvoza.translator.services.jieli.device.JieliSdkRcspEventListener
import com.zalvoza.translator.services.jieli.device.JieliSdkRcspResponseSender
import com.zalvoza.translator.services.jieli.ota.AndroidJieliOtaSdkAdapter
import com.zalvoza.translator.services.jieli.ota.IntentSoftwareUpgradeLauncher
import com.zalvoza.translator.services.jieli.ota.JieliOtaPackageDownloader
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationService
import com.zalvoza.translator.services.llm.correctionllm.CorrectionLLMService
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionService
import com.zalvoza.translator.services.mt.MTConfiguration
import com.zalvoza.translator.services.mt.MTService
import com.zalvoza.translator.services.network.AndroidNetworkPathMonitor
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.services.network.SystemNetworkReachability
import com.zalvoza.translator.services.recognition.AndroidRecognitionForegroundServiceKeeper
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommandPolicy
import com.zalvoza.translator.services.recognition.ExpressionAndScenarioPractice
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleCoordinator
import com.zalvoza.translator.services.recognition.CommonAppRecognitionLifecyclePreflight
import com.zalvoza.translator.services.recognition.FunAsrInitializationConfiguration
import com.zalvoza.translator.services.recognition.FunAsrRecognitionSessionAdapter
import com.zalvoza.translator.services.recognition.RecognitionFeatureProfile
import com.zalvoza.translator.services.recognition.RecognitionForegroundServiceType
import com.zalvoza.translator.services.recognition.SharedRecognitionRuntime
import com.zalvoza.translator.services.secrets.AISecretIdentifier
import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.services.secrets.DeviceAISecretsUnlockController
import com.zalvoza.translator.services.secrets.DeviceSerialNumberRequestController
import com.zalvoza.translator.services.secrets.AISecretsAssetLoader
import com.zalvoza.translator.services.tts.DataStoreTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.TTSAudioFileStore
import com.zalvoza.translator.services.tts.TTSService
import com.zalvoza.translator.shared.AppToastCenter
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.AppAnalyticsConnectionScene
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import com.zalvoza.translator.shared.observability.NoopAppRecognitionAnalyticsTracker
import com.zalvoza.translator.shared.observability.UmengAppProductAnalyticsTracker
import com.zalvoza.translator.shared.observability.UmengAppRecognitionAnalyticsTracker
import com.zalvoza.translator.shared.permissions.BluetoothPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationPermissionProviding
import com.zalvoza.translator.shared.permissions.LocationServiceProviding
import com.zalvoza.translator.shared.permissions.SystemBluetoothPermissionProvider
import com.zalvoza.translator.shared.permissions.SystemBluetoothService
import com.zalvoza.translator.shared.permissions.SystemLocationPermissionProvider
import com.zalvoza.translator.shared.permissions.SystemLocationService
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Names handed to preferencesDataStore. Each name identifies one preferences file in the app's
 * storage, so changing a name starts from an empty store and leaves the old settings unread.
 */
private const val onboardingCompletionDataStoreFileName = "onboarding-completion.preferences_pb"
private const val privacyConsentDataStoreFileName = "privacy-consent.preferences_pb"
private const val translationLanguageDataStoreFileName = "translation-language-settings.preferences_pb"
private const val ttsSpeechRateDataStoreFileName = "tts-speech-rate-settings.preferences_pb"

/**
 * A preferencesDataStore delegate creates one DataStore per name for the process. Declaring each
 * delegate once at top level keeps a single instance per file, because DataStore throws when two
 * active instances open the same file.
 */
private val Context.onboardingCompletionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = onboardingCompletionDataStoreFileName,
)

/**
 * Not private, unlike its neighbours, so code outside this file reaches this same instance rather
 * than opening the file a second time.
 */
val Context.privacyConsentDataStore: DataStore<Preferences> by preferencesDataStore(
    name = privacyConsentDataStoreFileName,
)

private val Context.translationLanguageDataStore: DataStore<Preferences> by preferencesDataStore(
    name = translationLanguageDataStoreFileName,
)

private val Context.ttsSpeechRateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = ttsSpeechRateDataStoreFileName,
)

/**
 * Read and written by the background-run prompt store built in makeRouteContainer.
 */
private val Context.backgroundRunPromptDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "background-run-prompt.preferences_pb",
)

/**
 * Backs the setting store of the media-volume prompt presenter.
 */
private val Context.mediaVolumePromptDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "media-volume-prompt.preferences_pb",
)

private fun logVocabularyComposition(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Network,
            level = level,
            name = name,
            message = message,
            fields = fields,
        ),
    )
}

/**
 * The composition root: builds every feature of the main route from the real classes and joins
 * them to the main flow.
 */
internal object TranslatorAppMainComposition {
    private const val expressionAutomaticContinuationDelayMillis = 300L
    /**
     * Model name sent to content moderation in the translation chain.
     */
    private const val contentModerationModel = "translator_content_moderation_llm"
    /**
     * Raw scope values that get the 300 ms pause between automatically played clips. For example,
     * a playback context whose scope raw value is "correction" gets 300, and a context with any
     * other scope gets 0, so its queue plays without a pause.
     */
    private val expressionPlaybackScopes = setOf("translation", "correction")

    /** What the main route's overlays, onboarding content and launch work read. */
    internal class MainCompositionDependencies(
        val appScope: CoroutineScope,
        val hasCompletedOnboarding: Boolean,
        val readinessController: JieliDeviceReadinessController,
        val readinessPresenter: JieliDeviceReadinessPresenter,
        val readinessPresenterActions: JieliDeviceReadinessPresenterActions,
        val networkPreflightPresenter: NetworkPreflightPresenter,
        val audioRouteReadinessPresenter: JieliAudioRouteReadinessPresenter?,
        val scenarioPracticeFeature: ScenarioPracticeFeature,
        val bluetoothPermissionProvider: BluetoothPermissionProviding,
        val locationPermissionProvider: LocationPermissionProviding,
        val locationService: LocationServiceProviding,
        val onboardingCompletionStore: OnboardingDataStoreCompletionStore,
        val openAppSettings: () -> Unit,
        val openBluetoothSettings: () -> Unit,
        val openLocationSettings: () -> Unit,
    )

    /** Automatic playback pauses between the queued clips of one translation or correction. */
    fun expressionAutomaticContinuationDelayMillis(context: AudioPlaybackContext): Long =
        if (context.scope.rawValue in expressionPlaybackScopes) expressionAutomaticContinuationDelayMillis else 0L

    /** The main route's launch work: the device readiness check once onboarding is done, then scenario content. */
    suspend fun performMainLaunchWork(
        requestAppLaunchReadiness: (() -> Unit)?,
        scenarioPracticeFeature: ScenarioPracticeFeature,
    ) {
        // A null callback skips the readiness request entirely. Otherwise it is a plain call that
        // returns before the content bootstrap starts.
        requestAppLaunchReadiness?.invoke()
        scenarioPracticeFeature.startContentBootstrap()
    }

    /**
     * Builds every object of the main route and returns the Expression route container. It
     * suspends while waiting for the first onboarding completion value. Most work starts later in
     * onLaunch, but the capture loop is launched and deviceConnected is shared eagerly while
     * building. It throws when environment.context is null. It also throws when no Jieli runtime
     * factory is given and the application context is not TranslatorApplication.
     */
    suspend fun makeRouteContainer(
        appConfig: AppConfig,
        environment: TranslatorAppMainCompositionEnvironment,
    ): TranslatorAppRouteContainer {
        // The application context outlives activities, so the long-lived objects built here can
        // hold it.
        val context = requireNotNull(environment.context).applicationContext
        // Null when the context is not TranslatorApplication. Analytics then fall back to no-op
        // trackers, and the Jieli runtime must come from environment.jieliAppRuntimeFactory.
        val application = context as? TranslatorApplication
        // Tries and tests begin behind the device-bound unlock with secrets they already hold.
        environment.unlockedAISecrets?.let(environment.aiSecretsVault::store)
        // Shared scope for nearly every object below. SupervisorJob keeps one failed child from
        // cancelling the others. Main.immediate runs launched work on the main thread, and starts
        // it at once when the caller is already there. onDispose cancels this scope as its last
        // step.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val toastSink: AppToastSink = environment.toastSink ?: AppToastCenter()
        // Without an environment handler, opening app settings does nothing. The Bluetooth and
        // location defaults below, by contrast, start the system settings screens.
        val openAppSettings = environment.openAppSettings ?: {}
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        val openBluetoothSettings = environment.openBluetoothSettings
            ?: { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        val openLocationSettings = environment.openLocationSettings
            ?: { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        // Both trackers are null unless the application exposes an analytics instance. Later uses
        // either substitute a no-op tracker or skip the analytics setup.
        val productAnalytics = application?.umengAnalyticsOrNull()?.let(::UmengAppProductAnalyticsTracker)
        val recognitionAnalytics = application?.umengAnalyticsOrNull()?.let(::UmengAppRecognitionAnalyticsTracker)

        // Earphone
        val targetProduct = JieliTargetProduct(uid = appConfig.jieliTargetUid, pid = appConfig.jieliTargetPid)
        // An environment factory takes precedence. Otherwise the application's provider returns
        // the runtime for the configured uid and pid. The SDK manager, connection service,
        // scanning, capture preflight, audio player and media volume monitor all come from this
        // one runtime.
        val jieliAppRuntime: JieliAppRuntime = environment.jieliAppRuntimeFactory?.invoke(appConfig, context)
            ?: requireNotNull(application) { "the Jieli runtime needs TranslatorApplication" }
                .jieliAppRuntimeProvider.getOrCreate(targetProduct)
        val sdkManager = jieliAppRuntime.sdkManager
        val connectionService = jieliAppRuntime.connectionService
        // A permission requester from the environment builds the provider around it; otherwise the
        // provider is built from the context.
        val bluetoothPermissionProvider = environment.bluetoothPermissionRequester
            ?.let(::SystemBluetoothPermissionProvider) ?: SystemBluetoothPermissionProvider(context)
        val locationPermissionProvider = environment.locationPermissionRequester
            ?.let(::SystemLocationPermissionProvider) ?: SystemLocationPermissionProvider(context)
        // One location service shared by the scan preflight and the onboarding dependencies.
        val locationService = SystemLocationService(context)
        // Combines the permission, Bluetooth and location checks into one status. Consumers call
        // currentStatus() each time, so they see permission changes made after construction.
        val scanPreflight = AndroidJieliScanPreflight(
            context = context,
            bluetoothPermissionProvider = bluetoothPermissionProvider,
            locationPermissionProvider = locationPermissionProvider,
            bluetoothService = SystemBluetoothService(),
            locationService = locationService,
        )
        // The scan coordinator gets a lambda, so each scan checks the preflight status current at
        // that moment.
        val scanCoordinator = jieliAppRuntime.makeScanCoordinator { scanPreflight.currentStatus() }
        val deviceInfoService = JieliDeviceInfoService(sdkManager)
        // Device info lookups go through the SDK. A session with no info gives null. Otherwise the
        // session's name and address are joined with the reported firmware version.
        val deviceCoordinator = JieliDeviceCoordinator(
            connectionStates = connectionService.state,
            deviceInfoProvider = { session ->
                deviceInfoService.deviceInfo(session)?.let { info ->
                    JieliDeviceInfo(name = session.name, address = session.address, firmwareVersion = info.firmwareVersion)
                }
            },
            scope = scope,
            mediaVolumeMonitor = jieliAppRuntime.mediaVolumeMonitor,
        )
        // Analytics are hooked up only when a tracker exists, and the scene reported is always
        // Runtime.
        productAnalytics?.let { tracker -> deviceCoordinator.configureAnalytics(tracker) { AppAnalyticsConnectionScene.Runtime } }
        // Its state is read later by settings, by the OTA device snapshot and by the OTA trigger
        // observer launched in onLaunch.
        val presentationCoordinator = JieliDevicePresentationCoordinator(
            preflightStatusProvider = { scanPreflight.currentStatus() },
            connectionStates = connectionService.state,
            deviceCoordinator = deviceCoordinator,
            scope = scope,
        )
        // Drives the readiness check. scanIfReady forwards the requested timeout to the scan
        // coordinator, and recoverExistingConnection delegates to the connection service.
        // onForeground calls refreshPresentationState on this controller.
        val readinessController = JieliDeviceReadinessController(
            preflightStatusProvider = { scanPreflight.currentStatus() },
            connectionStates = connectionService.state,
            scanIfReady = { timeoutMillis -> scanCoordinator.scanIfReady(timeoutMillis) },
            recoverExistingConnection = { connectionService.recoverExistingConnection() },
            deviceCoordinator = deviceCoordinator,
            presentationCoordinator = presentationCoordinator,
            scope = scope,
        )
        // Its state feeds the media-volume prompt presenter, and onLaunch hands it to
        // handleRouteLostEvents together with the interruption handler.
        val audioRouteProvider = JieliAudioRouteReadinessProvider(
            connectionStates = connectionService.state,
            routeSource = AndroidJieliAudioRouteDeviceProvider(context, sdkManager),
            scope = scope,
        )
        val audioRoutePresenter = JieliAudioRouteReadinessPresenter(audioRouteProvider, scope)
        // One presenter shared by recognition preflight, scenario practice, translation,
        // correction, the vocabulary book and the main route overlays. It uses the same toast sink
        // as those features.
        val readinessPresenter = JieliDeviceReadinessPresenter(
            controller = readinessController,
            toastSink = toastSink,
            scope = scope,
            audioRouteReadinessPresenter = audioRoutePresenter,
        )
        // Actions the readiness overlays invoke; both permission requests also receive
        // openAppSettings.
        val readinessPresenterActions = JieliDeviceReadinessPresenterActions(
            requestBluetoothPermission = { requestBluetoothPermissionForReadiness(bluetoothPermissionProvider, openAppSettings) },
            requestLocationPermission = { requestLocationPermissionForReadiness(locationPermissionProvider, openAppSettings) },
            openLocationSettings = openLocationSettings,
            openBluetoothSettings = openBluetoothSettings,
        )
        // One mode command sender serves device events, serial-number and secret requests,
        // scenario playback gating, recognition commands and the expression screen.
        val deviceCommandSender = JieliDeviceModeCommandSender(sdkManager)
        // Not started here: onLaunch calls start() and onDispose calls stop(). The current device
        // is read from connectionService.readySession on each lookup and is null while no session
        // is ready. Every event this service reports goes to deviceCoordinator.onDeviceEvent.
        val deviceEventService = JieliDeviceEventService(
            rcspEvents = JieliSdkRcspEventListener(sdkManager),
            rcspResponses = JieliSdkRcspResponseSender(sdkManager),
            currentDeviceProvider = { connectionService.readySession?.device },
            onDeviceEvent = deviceCoordinator::onDeviceEvent,
        )

        // Serial number and the AI-secrets unlock on each RCSP-ready (the device-bound licence check).
        val rcspReadyEvents = MakeAISecretsUnlockMapFlow(MakeAISecretsUnlockFilterFlow(connectionService.state))
        // Built with its own ready-event flow chain from the connection state, separate from
        // rcspReadyEvents, and started in onLaunch.
        val serialNumberController = DeviceSerialNumberRequestController(
            requestSender = deviceCommandSender,
            rcspReadyEvents = DeviceSerialNumberReadyFlow(DeviceSerialNumberRequestFilterFlow(connectionService.state)),
            scope = scope,
        )
        // The document loader is evaluated on each call. It uses the environment loader if one is
        // given, else the asset loader with the application context. Unlocked secrets go to the
        // same vault that tests may pre-fill above. onLaunch starts this controller after the
        // serial-number controller.
        val secretsUnlockController = DeviceAISecretsUnlockController(
            documentLoader = { (environment.aiSecretsDocumentLoader ?: { AISecretsAssetLoader(it).load() })(context) },
            requestSender = deviceCommandSender,
            rcspReadyEvents = rcspReadyEvents,
            vault = environment.aiSecretsVault,
            scope = scope,
        )
        // The coordinator exists before both controllers, so its serial-number and secret-key
        // handlers are attached here as properties.
        deviceCoordinator.deviceSerialNumberHandler = DeviceSerialNumberHandlerRef(serialNumberController)
        deviceCoordinator.deviceSerialNumberResetHandler = DeviceSerialNumberResetRef(serialNumberController)
        deviceCoordinator.deviceSecretKeyHandler = SecretKeyHandler(secretsUnlockController)

        // Network, playback, recognition
        val networkReachability = SystemNetworkReachability(AndroidNetworkPathMonitor(context))
        // Shared by recognition preflight, every feature that checks the network, and the OTA
        // feature.
        val networkPreflightPresenter = NetworkPreflightPresenter(networkReachability)
        // Single playback coordinator for all features. It is handed this object, which defines
        // expressionAutomaticContinuationDelayMillis, as its source for the pause between queued
        // clips.
        val audioPlaybackCoordinator = AudioPlaybackCoordinator(
            player = jieliAppRuntime.makeAudioPlayer(),
            scope = scope,
            automaticContinuationDelayMillis = AudioPlaybackDelayProvider(this),
        )
        // One owner coordinator shared by scenario practice, translation and correction, so all
        // three report to the same instance.
        val appAudioOwnerCoordinator = AppAudioOwnerCoordinator()
        // Both providers are lambdas. The ready session is read on each call, and each operator
        // request wraps the record operation instance obtained for the SDK's RCSP operator.
        val captureChannel = AndroidJieliCaptureChannel(
            sessionProvider = { connectionService.readySession },
            operatorFactory = { JieliSdkRecordOperator(com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl.getInstance(sdkManager.rcspOp)) },
        )
        // Launched right away rather than in onLaunch. It runs until it returns or until scope is
        // cancelled.
        val connectionStateCaptureLoop = ConnectionStateCaptureLoop(jieliAppRuntime, captureChannel)
        scope.launch { connectionStateCaptureLoop(this) }
        // One recognition runtime shared by all three profiles. Its configuration is built when
        // the runtime asks for it. At that moment the Dashscope key is resolved from the vault,
        // and the device ID is the serial number known then, or empty when none has been read.
        // onDispose shuts this runtime down.
        val recognitionRuntime = SharedRecognitionRuntime(
            initializationConfigurationProvider = {
                FunAsrInitializationConfiguration(
                    apiKey = AISecretsRuntimeAPIKey.resolve(AISecretsRuntimeAPIKey.placeholder(AISecretIdentifier.Dashscope)),
                    deviceID = deviceCoordinator.serialNumber.value.orEmpty(),
                )
            },
            asrAdapter = AndroidFunAsrDialogAdapter(),
            captureChannel = captureChannel,
            foregroundServiceKeeper = AndroidRecognitionForegroundServiceKeeper(context, RecognitionForegroundServiceType.ConnectedDevice),
        )
        // Each call makes a new session adapter with its own client, keyed by profile.name. It is
        // called three times below, for scenario practice, translation and correction, and all
        // three clients share one runtime and one capture preflight.
        fun recognition(profile: RecognitionFeatureProfile) = FunAsrRecognitionSessionAdapter(
            client = recognitionRuntime.makeClient(ownerID = profile.name, profile = profile),
            capturePreflight = jieliAppRuntime.capturePreflight,
            networkReachability = networkReachability,
        )
        // Recognition preflight reuses the shared readiness, network and capture checks. Analytics
        // default to the no-op tracker, and the serial number is read fresh at each use.
        val recognitionLifecycleCoordinator = AppRecognitionLifecycleCoordinator(
            preflight = CommonAppRecognitionLifecyclePreflight(
                readinessPresenter = readinessPresenter,
                networkPreflightPresenter = networkPreflightPresenter,
                capturePreflight = jieliAppRuntime.capturePreflight,
                toastSink = toastSink,
                featureName = RecognitionModeLabel,
            ),
            commandPolicy = AppRecognitionDeviceCommandPolicy.ExpressionAndScenarioPractice,
            commandSender = deviceCommandSender,
            analyticsTracker = recognitionAnalytics ?: com.zalvoza.translator.shared.observability.NoopAppRecognitionAnalyticsTracker,
            deviceSerialNumberProvider = { deviceCoordinator.serialNumber.value },
        )

        // Keys are the vault's placeholders, resolved by the services when they call out.
        fun key(id: AISecretIdentifier) = AISecretsRuntimeAPIKey.placeholder(id)
        // Speech-rate settings shared by every TTS service built below and handed to Settings.
        val speechRateStore = DataStoreTTSSpeechRateSettingsStore(context.ttsSpeechRateDataStore)
        // Each call builds a separate TTS service with the same key and endpoint. Each service
        // gets its own audio directory under filesDir and its own speech-rate lookup, read
        // whenever the service asks for it. For example, tts("VocabularyAudio") stores files in
        // the same directory that vocabularyAudioRoot names.
        fun tts(directory: String, speechRate: suspend () -> com.zalvoza.translator.services.tts.TTSSpeechRateSetting?) = TTSService(
            configuration = AIServiceConfiguration.makeTTSConfiguration(key(AISecretIdentifier.Dashscope), appConfig.ttsEndpoint),
            fileStore = TTSAudioFileStore(File(context.filesDir, directory)),
            speechRateProvider = speechRate,
        )

        // Vocabulary book
        val vocabularyAudioRoot = File(context.filesDir, "VocabularyAudio")
        // Room-backed store shared by the add service, the deletion service and the view model.
        val vocabularyStore = RoomVocabularyBookStore(VocabularyBookDatabase.build(context).vocabularyBookDao())
        // Without dictionaryBaseUrl, the add service gets the unavailable dictionary provider. Its
        // TTS files land in filesDir/VocabularyAudio, the directory vocabularyAudioRoot names, so
        // playback and deletion below find what adding wrote.
        val vocabularyAddService = VocabularyAddService(
            store = vocabularyStore,
            dictionaryProvider = appConfig.dictionaryBaseUrl?.let { HttpEcdictDictionaryProvider(it) } ?: UnavailableEcdictDictionaryProvider,
            ttsService = tts("VocabularyAudio") { speechRateStore.loadVocabularySpeechRateSetting() },
        )
        val vocabularyPlaybackService = VocabularyPlaybackService(audioPlaybackCoordinator, vocabularyAudioRoot)
        val vocabularyDeletionService = VocabularyDeletionService(vocabularyStore, vocabularyPlaybackService, vocabularyAudioRoot)

        // Scenario practice
        val scenarioDetailDismissRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        // The detail screen receives dismiss requests through scenarioDetailDismissRequests. That
        // flow's one extra buffer slot holds a pending tryEmit while its collector is busy.
        // Without scenarioPracticeConfigUrl, no remote content provider is passed. The feature
        // reads the serial number fresh at each use.
        val scenarioPracticeFeature = ScenarioPracticeComposition.makeFeature(
            context = context,
            recognitionService = recognition(RecognitionFeatureProfile.ScenarioPractice),
            ttsService = tts("ScenarioPracticeAudio") { loadScenarioPracticeTtsSpeechRate(speechRateStore) },
            llmConfiguration = ScenarioPracticeComposition.makeLLMConfiguration(
                apiKey = key(AISecretIdentifier.ScenarioPracticeLLM),
                liteLLMBaseUrl = appConfig.llmBaseUrl,
            ),
            audioPlaybackCoordinator = audioPlaybackCoordinator,
            playbackOpusGate = ScenarioPracticePlaybackOpusGate(commandSender = deviceCommandSender),
            appAudioOwnerCoordinator = appAudioOwnerCoordinator,
            toastSink = toastSink,
            remoteContentProvider = appConfig.scenarioPracticeConfigUrl?.let { HttpScenarioPracticeRemoteSystemContentProvider(it) },
            readinessPresenter = readinessPresenter,
            networkPreflightPresenter = networkPreflightPresenter,
            recognitionLifecycleCoordinator = recognitionLifecycleCoordinator,
            analyticsTracker = productAnalytics ?: NoopAppProductAnalyticsTracker,
            deviceSerialNumberProvider = { deviceCoordinator.serialNumber.value },
            detailDismissRequestEvents = scenarioDetailDismissRequests,
        )
        // Scenario requests from the vocabulary book do nothing while scenarioPracticeFeature has
        // no generator. Otherwise generation is launched in scope, and the handler returns at
        // once.
        val vocabularyBookFeature = VocabularyBookFeature(
            viewModel = VocabularyBookViewModel(
                store = vocabularyStore,
                playbackService = vocabularyPlaybackService,
                deletionService = vocabularyDeletionService,
                toastSink = toastSink,
                scope = scope,
                readinessPresenter = readinessPresenter,
                networkPreflightPresenter = networkPreflightPresenter,
                scenarioPracticeRequestHandler = { request ->
                    scenarioPracticeFeature.scenarioGenerator?.let { generator ->
                        scope.launch { generator.startScenarioPracticeGeneration(request) }
                    }
                },
            ),
            playbackService = vocabularyPlaybackService,
            deletionService = vocabularyDeletionService,
        )

        // Translation and correction, their history restored from ExpressionHistory.db
        val expressionDatabase = ExpressionHistoryDatabase.build(context)
        // Translation history and translation TTS share this directory: the startup loader gets
        // it, and tts("TranslationTTSAudio") writes to the same path.
        val translationAudio = File(context.filesDir, "TranslationTTSAudio")
        // Likewise shared by correction history loading and tts("CorrectionTTSAudio").
        val correctionAudio = File(context.filesDir, "CorrectionTTSAudio")
        // Loaded before the coordinators are built. When the result carries no history store, the
        // coordinator below gets a fresh Room store on the same DAO. Restored items are sorted by
        // orderIndex before they become initial segments.
        val translationHistory = TranslationHistoryStartupLoader(
            storeFactory = { RoomTranslationHistoryStore(expressionDatabase.translationHistoryDao()) },
            audioDirectory = translationAudio,
        ).load()
        val correctionHistory = CorrectionHistoryStartupLoader(
            storeFactory = { RoomCorrectionHistoryStore(expressionDatabase.correctionHistoryDao()) },
            audioDirectory = correctionAudio,
        ).load()
        // Shared by translation and correction. Nothing happens while scenario practice has no
        // generator; otherwise generation launches in scope.
        val scenarioRequestHandler: (com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeRequest) -> Unit = { request ->
            scenarioPracticeFeature.scenarioGenerator?.let { generator ->
                scope.launch { startScenarioPracticeGeneration(generator, request) }
            }
        }
        // Any load result other than Loaded gives the default language selection.
        val languageSettingsStore = TranslationLanguageDataStoreSettingsStore(context.translationLanguageDataStore)
        val initialLanguageSelectionState = (languageSettingsStore.loadResult() as? TranslationLanguageSettingsLoadResult.Loaded)
            ?.selectionState ?: TranslationLanguageSelectionState.default
        // Translation chain: recognition uses the Translation profile, and language detection uses
        // the MT access key pair. Machine translation uses the Dashscope key. Moderation goes
        // through the LiteLLM chat-completions endpoint derived from llmBaseUrl, with
        // contentModerationModel. TTS uses the conversation speech rate. onDispose cancels this
        // owner.
        val translationOwner = TranslationExpressionContentOwner(
            viewModel = TranslationExpressionViewModel(
                sessionCoordinator = TranslationSessionCoordinator(
                    service = recognition(RecognitionFeatureProfile.Translation),
                    languageDetectionService = AliMTLanguageDetectionService(
                        AIServiceConfiguration.makeAliMTLanguageDetectionConfiguration(
                            accessKeyID = key(AISecretIdentifier.AliMTAccessKeyID),
                            accessKeySecret = key(AISecretIdentifier.AliMTAccessKeySecret),
                            endpoint = appConfig.languageDetectionEndpoint,
                        ),
                    ),
                    mtService = MTService(MTConfiguration(key(AISecretIdentifier.Dashscope), AIServiceConfiguration.defaultMTModel, appConfig.mtEndpoint)),
                    moderationService = ContentModerationService(
                        AIServiceConfiguration.makeContentModerationConfiguration(
                            apiKey = key(AISecretIdentifier.ContentModerationLLM),
                            model = contentModerationModel,
                            endpoint = AIServiceConfiguration.makeLiteLLMChatCompletionsEndpoint(appConfig.llmBaseUrl),
                        ),
                    ),
                    ttsService = tts("TranslationTTSAudio") { speechRateStore.loadConversationSpeechRateSetting() },
                    audioPlaybackCoordinator = audioPlaybackCoordinator,
                    historyStore = translationHistory.historyStore ?: RoomTranslationHistoryStore(expressionDatabase.translationHistoryDao()),
                    initialSegments = translationHistory.initialItems.sortedBy { it.orderIndex },
                    appAudioOwnerCoordinator = appAudioOwnerCoordinator,
                    scope = scope,
                    analyticsTracker = productAnalytics ?: NoopAppProductAnalyticsTracker,
                ),
                languageSettingsStore = languageSettingsStore,
                initialLanguageSelectionState = initialLanguageSelectionState,
                toastSink = toastSink,
                scenarioPracticeRequestHandler = scenarioRequestHandler,
                vocabularyWordAdder = vocabularyAddService,
                readinessPresenter = readinessPresenter,
                networkPreflightPresenter = networkPreflightPresenter,
                scope = scope,
            ),
            scope = scope,
        )
        // Correction uses the correction LLM in place of detection, translation and moderation,
        // and has no language settings. It shares the scenario handler, word adder, presenters and
        // scope with translation. onDispose cancels this owner.
        val correctionOwner = CorrectionExpressionContentOwner(
            viewModel = CorrectionExpressionViewModel(
                sessionCoordinator = CorrectionSessionCoordinator(
                    service = recognition(RecognitionFeatureProfile.Correction),
                    correctionService = CorrectionLLMService(
                        AIServiceConfiguration.makeCorrectionLLMConfiguration(key(AISecretIdentifier.CorrectionLLM), appConfig.llmBaseUrl),
                    ),
                    ttsService = tts("CorrectionTTSAudio") { speechRateStore.loadConversationSpeechRateSetting() },
                    audioPlaybackCoordinator = audioPlaybackCoordinator,
                    historyStore = correctionHistory.historyStore ?: RoomCorrectionHistoryStore(expressionDatabase.correctionHistoryDao()),
                    initialSegments = correctionHistory.initialItems.sortedBy { it.orderIndex },
                    appAudioOwnerCoordinator = appAudioOwnerCoordinator,
                    scope = scope,
                    analyticsTracker = productAnalytics ?: NoopAppProductAnalyticsTracker,
                ),
                toastSink = toastSink,
                scenarioPracticeRequestHandler = scenarioRequestHandler,
                vocabularyWordAdder = vocabularyAddService,
                readinessPresenter = readinessPresenter,
                networkPreflightPresenter = networkPreflightPresenter,
                scope = scope,
            ),
            scope = scope,
        )

        // Settings and upgrades
        val deviceConnected: StateFlow<Boolean> = ReadyStateFlow(connectionService.state)
            .stateIn(scope, SharingStarted.Eagerly, connectionService.state.value.isReady)
        // One guard instance shared by the OTA feature and the OTA trigger observer launched in
        // onLaunch.
        val otaGuard = JieliOtaOperationGuard()
        // Stop requests for active expression work. The OTA feature and the route-lost handler
        // emit them with tryEmit, and the expression screen collects them as external recognition
        // stops. The extra slot holds one event while that collector is busy.
        val expressionStopRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        // Without a TranslatorApplication, the SDK adapter uses the runtime's sdkManager instead
        // of the application's. The device snapshot combines presentation state with
        // deviceConnected. SharingStarted.Eagerly keeps deviceConnected current from construction,
        // seeded with connectionService.state.value.isReady.
        val otaFeature = JieliOtaFeature(
            manifestUrl = appConfig.jieliOtaManifestUrl,
            softwareConfigUrl = appConfig.softwareUpgradeConfigUrl,
            appVersion = "1.0.0",
            softwareUpgradeLauncher = IntentSoftwareUpgradeLauncher(context),
            packageDownloader = JieliOtaPackageDownloader(cacheDirectory = File(context.cacheDir, "jieli-ota")),
            sdkAdapter = application?.let { AndroidJieliOtaSdkAdapter(context, it.jieliSdkManager) } ?: AndroidJieliOtaSdkAdapter(context, sdkManager),
            networkPreflightPresenter = networkPreflightPresenter,
            deviceSnapshotProvider = { JieliOtaDeviceSnapshot.from(presentationCoordinator.state.value, deviceConnected.value) },
            toastSink = toastSink,
            presentDeviceDisconnected = { readinessPresenter.showDeviceDisconnectedDialog() },
            stopActiveExpressionWork = { expressionStopRequests.tryEmit(Unit) },
            operationGuard = otaGuard,
        )
        // Clear actions go to each feature's owner. Permission states are read through lambdas, so
        // Settings sees the values current at each read.
        val settingsFeature = SettingsFeature(
            devicePresentationState = presentationCoordinator.state,
            deviceConnectionState = deviceConnected,
            otaFeature = otaFeature,
            speechRateSettingsStore = speechRateStore,
            clearTranslationHistory = { clearTranslationHistoryForSettings(translationOwner) },
            clearCorrectionHistory = { clearCorrectionHistoryForSettings(correctionOwner) },
            clearScenarioPracticeHistory = { clearGeneratedScenariosForSettings(scenarioPracticeFeature) },
            clearVocabularyBook = { clearVocabularyForSettings(vocabularyBookFeature) },
            bluetoothAuthorization = { bluetoothPermissionProvider.authorization },
            locationAuthorization = { locationPermissionProvider.authorization },
            requestBluetoothPermission = { requestBluetoothPermissionAuthorization(bluetoothPermissionProvider) },
            requestLocationPermission = { requestLocationPermissionAuthorization(locationPermissionProvider) },
            openAppSettings = openAppSettings,
            toastSink = toastSink,
            remoteLegalPages = appConfig.remoteLegalPages,
        )

        // Prompts
        val isAppForeground = MutableStateFlow(true)
        // The presenter sees isAppForeground, which starts true and is switched by the container's
        // onForeground and onBackground callbacks.
        val mediaVolumePromptPresenter = MediaVolumePromptPresenter(
            connectionStates = connectionService.state,
            audioRouteStates = audioRouteProvider.state,
            mediaVolumeMonitor = jieliAppRuntime.mediaVolumeMonitor,
            settingStore = DataStoreMediaVolumePromptSettingStore(context.mediaVolumePromptDataStore),
            isAppForeground = isAppForeground,
            scope = scope,
        )
        val backgroundRunPromptStore = DataStoreBackgroundRunPromptStore(context.backgroundRunPromptDataStore)
        // Whether the prompt was already shown is read once here, while building. markShown
        // launches the write in scope and returns without waiting for it.
        val backgroundRunPromptController = BackgroundRunPromptController(
            hasBeenShown = backgroundRunPromptStore.hasShownBackgroundRunPrompt(),
            markShown = { scope.launch { backgroundRunPromptStore.markBackgroundRunPromptShown() } },
        )

        // Expression; its header opens the vocabulary book and Settings in the main flow.
        val activeRoute = mutableStateOf<TranslatorAppMainRoute?>(null)
        // A dependencies factory from the environment replaces the whole default set. The header's
        // vocabulary and Settings callbacks write activeRoute, the same state that MainFlowPrompts
        // holds and TranslatorAppMainFlowView reads. The content lambdas and recognition adapters
        // reach the translation and correction owners built above.
        val expressionFeature = ExpressionFeature(
            dependencies = environment.expressionDependenciesFactory?.invoke() ?: ExpressionScreenDependencies(
                translationModeContent = { onDeviceModeIntent -> translationModeContent(translationOwner, onDeviceModeIntent) },
                correctionModeContent = { onDeviceModeIntent -> correctionModeContent(correctionOwner, onDeviceModeIntent) },
                translationRecognitionSessionAdapter = { TranslationExpressionRecognitionSessionAdapter(translationOwner) },
                correctionRecognitionSessionAdapter = { CorrectionExpressionRecognitionSessionAdapter(correctionOwner) },
                scenarioPracticeEntryContentOwner = scenarioPracticeFeature.makeExpressionEntryContentOwner(),
                otaNotificationRedDot = otaFeature.notificationRedDot,
                deviceConnectionState = deviceConnected,
                deviceEvents = deviceCoordinator.deviceEvents,
                externalRecognitionStopRequests = expressionStopRequests,
                deviceModeCommandSender = deviceCommandSender,
                recognitionLifecycleCoordinator = recognitionLifecycleCoordinator,
                onOpenVocabularyBook = { activeRoute.value = TranslatorAppMainRoute.VocabularyBook },
                onOpenSettings = { activeRoute.value = TranslatorAppMainRoute.Settings },
            ),
        )

        val onboardingCompletionStore = OnboardingDataStoreCompletionStore(context.onboardingCompletionDataStore)
        // first() suspends until the store emits. This value becomes the container's initial
        // onboarding state and seeds the flag that disconnect observation reads.
        val hasCompletedOnboarding = onboardingCompletionStore.hasCompletedOnboarding.first()
        // Shared by the onboarding content, the readiness overlays and the launch work, so they
        // act on the same controller, presenters and permission providers.
        val dependencies = MainCompositionDependencies(
            appScope = scope,
            hasCompletedOnboarding = hasCompletedOnboarding,
            readinessController = readinessController,
            readinessPresenter = readinessPresenter,
            readinessPresenterActions = readinessPresenterActions,
            networkPreflightPresenter = networkPreflightPresenter,
            audioRouteReadinessPresenter = audioRoutePresenter,
            scenarioPracticeFeature = scenarioPracticeFeature,
            bluetoothPermissionProvider = bluetoothPermissionProvider,
            locationPermissionProvider = locationPermissionProvider,
            locationService = locationService,
            onboardingCompletionStore = onboardingCompletionStore,
            openAppSettings = openAppSettings,
            openBluetoothSettings = openBluetoothSettings,
            openLocationSettings = openLocationSettings,
        )
        // Reaches the main flow view through LocalMainFlowPrompts rather than as parameters.
        val prompts = MainFlowPrompts(
            activeRoute = activeRoute,
            otaFeature = otaFeature,
            mediaVolumePromptPresenter = mediaVolumePromptPresenter,
            backgroundRunPromptController = backgroundRunPromptController,
            openAppSettings = openAppSettings,
        )
        // Each true value from onboardingCompletionState also tells the background-run prompt that
        // onboarding is complete. onLaunch first starts the device event service, then the
        // serial-number and secrets controllers. It then launches, on scope, the onboarding
        // tracker that updates the BooleanRef read by disconnect observation, the OTA trigger
        // observer, the software upgrade check and route-lost handling. The main launch work comes
        // last. onForeground sets the foreground flag and refreshes readiness presentation, and
        // onBackground clears the flag.
        return TranslatorAppRouteContainer.expression(
            makeRootContent = {
                CompositionLocalProvider(LocalMainFlowPrompts provides prompts) {
                    // Without this provider, the view uses its own route state, which the
                    // expression header cannot change, and it draws no prompt overlays.
                    TranslatorAppMainFlowView(expressionFeature, vocabularyBookFeature, scenarioPracticeFeature, settingsFeature)
                }
            },
            makeOnboardingContent = { MainRouteOnboardingContent(dependencies) },
            readinessOverlayContent = { MainRouteOverlays(dependencies) },
            onboardingCompletionState = onboardingCompletionStore.hasCompletedOnboarding.onEach { hasCompleted ->
                if (hasCompleted) backgroundRunPromptController.onOnboardingCompleted()
            },
            initialOnboardingCompletionState = hasCompletedOnboarding,
            onLaunch = {
                deviceEventService.start()
                serialNumberController.start()
                secretsUnlockController.start()
                val hasCompletedOnboardingForReadiness = Ref.BooleanRef().apply { element = hasCompletedOnboarding }
                scope.launch { trackOnboardingCompletion(onboardingCompletionStore, hasCompletedOnboardingForReadiness) }
                readinessPresenter.startDeviceDisconnectObservation { hasCompletedOnboardingForReadiness.element }
                scope.launch { observeOtaDeviceCheckTriggers(presentationCoordinator.state, deviceConnected, otaGuard, otaFeature) }
                scope.launch { checkSoftwareUpgrade(otaFeature) }
                scope.launch { handleRouteLostEvents(audioRouteProvider, JieliAudioRouteLostInterruptionHandler(
                    audioPlaybackCoordinator = audioPlaybackCoordinator,
                    requestExpressionStop = { expressionStopRequests.tryEmit(Unit) },
                    requestScenarioDetailDismiss = { scenarioDetailDismissRequests.tryEmit(Unit) },
                    audioRoutePresenter = audioRoutePresenter,
                )) }
                dependencies.launchMainWork()
            },
            onForeground = {
                isAppForeground.value = true
                readinessController.refreshPresentationState()
            },
            onBackground = { isAppForeground.value = false },
            onDispose = {
                deviceEventService.stop()
                translationOwner.cancel()
                correctionOwner.cancel()
                vocabularyBookFeature.dispose()
                scenarioPracticeFeature.dispose()
                val shutdown = RuntimeShutdownAction(recognitionRuntime)
                CoroutineScope(Dispatchers.Default).launch {
                    // Runs on a fresh Default scope rather than on scope, which is cancelled right
                    // after this launch and would stop the shutdown.
                    shutdown(this)
                    // The database is closed only after the recognition shutdown returns; the
                    // translation and correction owners were cancelled before that.
                    expressionDatabase.close()
                }
                scope.cancel()
            },
        )
    }
}

/** What the main flow holds beside the four features: the open route and the app prompts. */
internal class MainFlowPrompts(
    val activeRoute: MutableState<TranslatorAppMainRoute?>,
    val otaFeature: JieliOtaFeature,
    val mediaVolumePromptPresenter: MediaVolumePromptPresenter,
    val backgroundRunPromptController: BackgroundRunPromptController,
    val openAppSettings: () -> Unit,
)

/**
 * The default is null, so the main flow view runs without prompts when nothing is provided. Reads
 * of a static local are not tracked one by one, so changing the provided value recomposes all the
 * content below the provider.
 */
private val LocalMainFlowPrompts = staticCompositionLocalOf<MainFlowPrompts?> { null }

/**
 * The main flow: Expression home while no route is open, else Settings, scenario practice or the
 * vocabulary book. Device events that open an Expression mode close the open route first.
 */
@Composable
internal fun TranslatorAppMainFlowView(
    expressionFeature: ExpressionFeature,
    vocabularyBookFeature: VocabularyBookFeature,
    scenarioPracticeFeature: ScenarioPracticeFeature,
    settingsFeature: SettingsFeature,
) {
    val prompts = LocalMainFlowPrompts.current
    // With no prompts provided, this remembered state stands in for the route. The header
    // callbacks write the prompts' state, so they cannot open routes in that case.
    val activeRoute = prompts?.activeRoute ?: remember { mutableStateOf<TranslatorAppMainRoute?>(null) }
    // Remembered at view level, so the chosen Settings row and the auto-start flag survive
    // switching routes while this view stays composed.
    val settingsSelectedRow = remember { mutableStateOf<SettingsRowKind?>(null) }
    val shouldAutoStartOta = remember { mutableStateOf(false) }
    // A relay with no buffer. The collector forwards events here after any route reset. emit
    // suspends until the Expression screen's collectors take each event, and an event is dropped
    // when no collector is present.
    val expressionDeviceEventRelay = remember { MutableSharedFlow<JieliDeviceEvent>() }
    // One coordinator shared by all three prompt overlays.
    val promptCoordinator = remember { AppPromptCoordinator() }
    // Keyed on the feature instance: collection restarts for a new feature and stops when the view
    // leaves composition.
    LaunchedEffect(expressionFeature) {
        expressionFeature.deviceEvents.collect(
            TranslatorAppMainFlowCollector(expressionDeviceEventRelay, settingsSelectedRow, shouldAutoStartOta, activeRoute),
        )
    }
    // Clearing the route returns to the Expression home.
    val closeRoute = { activeRoute.value = null }
    val openSettings = { activeRoute.value = TranslatorAppMainRoute.Settings }
    Box(modifier = Modifier.fillMaxSize()) {
        when (activeRoute.value) {
            // The home screen gets no close or mode-switch handlers, and starting practice opens
            // the scenario practice route.
            null -> expressionFeature.makeScreen(
                deviceEvents = expressionDeviceEventRelay,
                onClose = null,
                onSwitchMode = null,
                onStartPractice = { activeRoute.value = TranslatorAppMainRoute.ScenarioPractice },
            )
            // Settings gets the view-level row and auto-start state. Consuming the auto-start
            // clears the flag, so a later visit does not start the upgrade again.
            TranslatorAppMainRoute.Settings -> settingsFeature.makeRootView(
                selectedRowKind = settingsSelectedRow.value,
                onSelectedRowChange = { settingsSelectedRow.value = it },
                shouldAutoStartOta = shouldAutoStartOta.value,
                onAutoStartOtaConsumed = { shouldAutoStartOta.value = false },
                onBack = closeRoute,
            )
            TranslatorAppMainRoute.ScenarioPractice -> scenarioPracticeFeature.makeRootView(onBack = closeRoute)
            // onSettings replaces the vocabulary route with Settings, so backing out of Settings
            // returns to home, not to the vocabulary book.
            TranslatorAppMainRoute.VocabularyBook -> vocabularyBookFeature.makeRootView(onDismiss = closeRoute, onSettings = openSettings)
        }
        // Overlays exist only when prompts are provided. They are drawn above the route content
        // because they come later in the same Box.
        prompts?.let { prompts ->
            JieliOtaPromptOverlay(promptCoordinator, prompts.otaFeature) { autoStart ->
                settingsSelectedRow.value = SettingsRowKind.VersionUpgrade
                shouldAutoStartOta.value = autoStart
                activeRoute.value = TranslatorAppMainRoute.Settings
            }
            MediaVolumePromptOverlay(promptCoordinator, prompts.mediaVolumePromptPresenter)
            BackgroundRunPromptOverlay(promptCoordinator, prompts.backgroundRunPromptController, prompts.openAppSettings)
        }
    }
}
