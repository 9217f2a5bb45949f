/*
 * Sets up the app's single Compose screen and routes runtime permission results. onCreate makes
 * the system bars transparent, then builds the microphone, Bluetooth and location permission
 * requesters and passes them into the TranslatorApp environment. That environment also receives
 * callbacks to open the settings page and to exit, plus the privacy consent store. Permission
 * results come back through onRequestPermissionsResult, which offers them to each requester in
 * turn. The first requester that claims a result ends the chain.
 */
package com.zalvoza.translator

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.zalvoza.translator.app.PrivacyDataStoreConsentStore
import com.zalvoza.translator.app.TranslatorApp
import com.zalvoza.translator.app.TranslatorAppMainCompositionEnvironment
import com.zalvoza.translator.app.privacyConsentDataStore
import com.zalvoza.translator.services.audio.system.ActivityMicrophonePermissionRequester
import com.zalvoza.translator.shared.permissions.ActivityBluetoothPermissionRequester
import com.zalvoza.translator.shared.permissions.ActivityLocationPermissionRequester
import com.zalvoza.translator.shared.permissions.SharedPreferencesBluetoothPermissionRequestHistoryStore
import com.zalvoza.translator.shared.permissions.SharedPreferencesLocationPermissionRequestHistoryStore

class MainActivity : ComponentActivity() {
    private lateinit var microphonePermissionRequester: ActivityMicrophonePermissionRequester
    private lateinit var bluetoothPermissionRequester: ActivityBluetoothPermissionRequester
    private lateinit var locationPermissionRequester: ActivityLocationPermissionRequester

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // isNavigationBarContrastEnforced exists only from API 29, hence the check; turning it
            // off stops the system drawing a scrim behind the transparent navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        // The requesters are assigned before setContent, so the lateinit fields are set before the
        // composition or a permission result reads them.
        microphonePermissionRequester = ActivityMicrophonePermissionRequester(this)
        bluetoothPermissionRequester = ActivityBluetoothPermissionRequester(
            activity = this,
            requestHistoryStore = SharedPreferencesBluetoothPermissionRequestHistoryStore.default(this)
        )
        locationPermissionRequester = ActivityLocationPermissionRequester(
            activity = this,
            requestHistoryStore = SharedPreferencesLocationPermissionRequestHistoryStore.default(this)
        )
        setContent {
            TranslatorApp(
                environment = TranslatorAppMainCompositionEnvironment(
                    context = applicationContext,
                    microphonePermissionRequester = microphonePermissionRequester,
                    bluetoothPermissionRequester = bluetoothPermissionRequester,
                    locationPermissionRequester = locationPermissionRequester,
                    openAppSettings = ::openAppSettings,
                    exitApplication = {
                        finishAffinity()
                        Process.killProcess(Process.myPid())
                    },
                    privacyConsentStore = PrivacyDataStoreConsentStore(privacyConsentDataStore)
                )
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see the newest launch data
        // instead of the one that first created the activity.
        setIntent(intent)
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI points the settings screen at this app's own details page, where the
            // user can grant denied permissions.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Each requester returns true when it recognises the result, so the order of these checks
        // decides which requester handles a shared request code.
        if (microphonePermissionRequester.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        ) {
            return
        }
        if (bluetoothPermissionRequester.onRequestPermissionsResult(
                requestCode,
                arrayOf(*permissions),
                grantResults
            )
        ) {
            return
        }
        if (locationPermissionRequester.onRequestPermissionsResult(
                requestCode,
                arrayOf(*permissions),
                grantResults
            )
        ) {
            return
        }
        // Results that no requester claims fall through to the default activity handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
