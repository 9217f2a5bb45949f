/*
 * Tests SettingsFeature and the speech-rate setting with counters and recorded toasts instead of
 * system dialogs. feature() builds a SettingsFeature whose clear actions, permission requests and
 * app-settings opener are lambdas that the tests supply or count. Its current Bluetooth
 * authorization is always Denied, while a Bluetooth request returns the answer passed in. One test
 * saves a speech rate through saveSetting into a Preferences DataStore and reads the JSON body
 * PrimaryTTSService sends. Another checks that clearing all history runs every clear after one
 * fails and toasts Error or Success. The last checks when a permission row requests again or opens
 * app settings.
 */
package com.zalvoza.translator.features.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.zalvoza.translator.features.settings.ota.JieliOtaFeature
import com.zalvoza.translator.features.settings.screen.SettingsPermissionRowPresentation
import com.zalvoza.translator.features.settings.screen.saveSetting
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState
import com.zalvoza.translator.services.tts.DataStoreTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.PrimaryTTSConfiguration
import com.zalvoza.translator.services.tts.PrimaryTTSService
import com.zalvoza.translator.services.tts.TTSAudioFileStore
import com.zalvoza.translator.services.tts.TTSHTTPClient
import com.zalvoza.translator.services.tts.TTSHTTPResponse
import com.zalvoza.translator.services.tts.TTSRequest
import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * DataStore needs a single active instance per file, so the delegate is declared once at top level
 * and every use of this property gets the same store.
 */
private val Context.ttsSpeechRateStoreUnderTest: DataStore<Preferences> by preferencesDataStore(
    name = "tts-speech-rate-settings-under-test.preferences_pb",
)

@RunWith(RobolectricTestRunner::class)
class SettingsFeatureTest {
    // The features built in one test share this list, so the assertions read the last toast.
    private val toasts = mutableListOf<AppToastModel>()
    // Counters are class fields, so calls from every feature built in one test add up.
    private var openedAppSettings = 0
    private var bluetoothRequests = 0

    // Every clear defaults to success and the Bluetooth answer to Denied, so a test names only the
    // lambdas it changes.
    private fun feature(
        clearTranslationHistory: suspend () -> Boolean = { true },
        clearCorrectionHistory: suspend () -> Boolean = { true },
        clearScenarioPracticeHistory: suspend () -> Boolean = { true },
        clearVocabularyBook: suspend () -> Boolean = { true },
        bluetoothAnswer: BluetoothPermissionAuthorization = BluetoothPermissionAuthorization.Denied,
    ) = SettingsFeature(
        devicePresentationState = MutableStateFlow(JieliDevicePresentationState.Unavailable),
        otaFeature = JieliOtaFeature(scope = CoroutineScope(Dispatchers.Default)),
        clearTranslationHistory = clearTranslationHistory,
        clearCorrectionHistory = clearCorrectionHistory,
        clearScenarioPracticeHistory = clearScenarioPracticeHistory,
        clearVocabularyBook = clearVocabularyBook,
        bluetoothAuthorization = { BluetoothPermissionAuthorization.Denied },
        locationAuthorization = { LocationPermissionAuthorization.Authorized },
        requestBluetoothPermission = { bluetoothRequests += 1; bluetoothAnswer },
        requestLocationPermission = { LocationPermissionAuthorization.Authorized },
        openAppSettings = { openedAppSettings += 1 },
        toastSink = object : AppToastSink {
            // Records every toast the feature shows, in order.
            override fun show(toast: AppToastModel) { toasts += toast }
        },
    )

    @Test
    fun speechRateSavedBySettingsIsTheRateTtsSends() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Store backed by the test-only DataStore; the TTS service reads its rate from this same
        // store below.
        val store = DataStoreTTSSpeechRateSettingsStore(context.ttsSpeechRateStoreUnderTest)
        // saveSetting launches the save; wait for it: a read begun during DataStore's first write can
        // come back with the old value under the new version and then drop the saved one for good.
        coroutineScope { saveSetting(this, store, TTSSpeechRateScope.Conversation, TTSSpeechRateSetting.fromTick(12)) }

        // Filled from inside the HTTP client; stays empty if no request is sent.
        var sentBody = ""
        // maxRetryCount = 0 and the client answers 500; the test needs only the body of the first
        // request.
        val tts = PrimaryTTSService(
            configuration = PrimaryTTSConfiguration("key", "http://127.0.0.1:9/tts", "resource", "speaker", maxRetryCount = 0),
            fileStore = TTSAudioFileStore(context.cacheDir),
            httpClient = object : TTSHTTPClient {
                override suspend fun data(request: Request): TTSHTTPResponse {
                    // Copies the okhttp request body into an okio Buffer to read it as UTF-8 text.
                    sentBody = Buffer().also { request.body!!.writeTo(it) }.readUtf8()
                    // An empty 500 reply makes synthesis fail; runCatching below swallows that
                    // failure, since only the sent body matters.
                    return TTSHTTPResponse(ByteArray(0), 500)
                }
            },
            speechRateProvider = { store.load(TTSSpeechRateScope.Conversation) },
        )
        runCatching { tts.synthesize(TTSRequest(itemID = "1", text = "hello", targetLanguage = "en")) }

        // Tick 12 saved for Conversation shows up in the body as "speech_rate":20; the body is the
        // assertion message, so a failure prints it.
        assertTrue(sentBody, sentBody.contains("\"speech_rate\":20"))
        // Saving the Conversation scope leaves the ScenarioPractice scope at Default.
        assertEquals(TTSSpeechRateSetting.Default, store.load(TTSSpeechRateScope.ScenarioPractice))
    }

    @Test
    fun clearAllRunsEveryClearEvenAfterAFailureAndToastsTheResult() = runBlocking {
        // Entries per store; each clear lambda zeroes its own entry, so the final map shows which
        // clears ran.
        val stores = mutableMapOf("translation" to 3, "correction" to 2, "scenario" to 4, "vocabulary" to 5)
        // Only the correction clear fails, returning false without touching its entry.
        val failing = feature(
            clearTranslationHistory = { stores["translation"] = 0; true },
            clearCorrectionHistory = { false },
            clearScenarioPracticeHistory = { stores["scenario"] = 0; true },
            clearVocabularyBook = { stores["vocabulary"] = 0; true },
        )

        // clearAllHistoryForSettings returns the combined outcome, which presentClearHistoryResult
        // turns into one toast.
        failing.presentClearHistoryResult(failing.clearAllHistoryForSettings())

        // Translation, scenario and vocabulary are cleared even though the correction clear
        // failed; correction keeps its 2.
        assertEquals(mapOf("translation" to 0, "correction" to 2, "scenario" to 0, "vocabulary" to 0), stores)
        // One failed clear is enough to make the toast an Error.
        assertEquals(AppToastStyle.Error, toasts.last().style)

        val succeeding = feature()
        // With every default clear succeeding, the toast is a Success with the message "已清空".
        succeeding.presentClearHistoryResult(succeeding.clearAllHistoryForSettings())
        assertEquals(AppToastStyle.Success, toasts.last().style)
        assertEquals("已清空", toasts.last().message)
    }

    @Test
    fun permissionRowOpensAppSettingsOnlyWhenTheRequestIsDenied() = runBlocking {
        val denied = feature(bluetoothAnswer = BluetoothPermissionAuthorization.Denied)
        // The Denied row still sends a Bluetooth request first; it opens app settings only because
        // that request also comes back Denied.
        denied.handlePermissionSelection(SettingsPermissionRowPresentation.bluetooth(BluetoothPermissionAuthorization.Denied))
        assertEquals(1, openedAppSettings)

        val granted = feature(bluetoothAnswer = BluetoothPermissionAuthorization.Authorized)
        // A NotDetermined row requests, gets Authorized, and opens nothing.
        granted.handlePermissionSelection(SettingsPermissionRowPresentation.bluetooth(BluetoothPermissionAuthorization.NotDetermined))
        // An authorized row is disabled and asks nothing.
        granted.handlePermissionSelection(SettingsPermissionRowPresentation.bluetooth(BluetoothPermissionAuthorization.Authorized))
        // Settings were opened once in all, by the denied feature. The two requests came from the
        // Denied and NotDetermined rows, none from the Authorized row.
        assertEquals(1, openedAppSettings)
        assertEquals(2, bluetoothRequests)
        // An authorized row's action is disabled.
        assertFalse(SettingsPermissionRowPresentation.bluetooth(BluetoothPermissionAuthorization.Authorized).isActionEnabled)
    }
}
