/*
 * Sets up process-wide services once, when the application starts. onCreate loads the app
 * configuration and wires logging to logcat, a local file and optionally a remote sink. It then
 * creates and pre-initializes analytics and builds the Jieli SDK manager and its runtime provider.
 * The three public properties are assigned only inside onCreate and can be read but not reassigned
 * outside this class.
 */
package com.zalvoza.translator

import android.app.Application
import com.zalvoza.translator.app.AppConfig
import com.zalvoza.translator.app.RemoteLogConfiguration
import com.zalvoza.translator.app.UmengAnalyticsConfiguration
import com.zalvoza.translator.services.audio.system.AndroidAppMediaVolumeMonitor
import com.zalvoza.translator.services.audio.system.AndroidSystemAudioSessionAdapter
import com.zalvoza.translator.services.audio.system.SystemAppAudioSessionController
import com.zalvoza.translator.services.jieli.JieliAppRuntimeProvider
import com.zalvoza.translator.services.jieli.core.JieliSdkManager
import com.zalvoza.translator.shared.observability.AndroidAppLogSink
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.CompositeAppLogSink
import com.zalvoza.translator.shared.observability.LocalFileAppLogSink
import com.zalvoza.translator.shared.observability.OpenTelemetryAppLogSink
import com.zalvoza.translator.shared.observability.RuntimeUmengAnalyticsClient
import com.zalvoza.translator.shared.observability.UmengAnalytics

class TranslatorApplication : Application() {
    lateinit var jieliSdkManager: JieliSdkManager
        private set
    lateinit var jieliAppRuntimeProvider: JieliAppRuntimeProvider
        private set
    lateinit var umengAnalytics: UmengAnalytics
        private set

    /**
     * Returns null until onCreate has assigned umengAnalytics, instead of throwing as a direct
     * read of the uninitialized lateinit would.
     */
    internal fun umengAnalyticsOrNull(): UmengAnalytics? = takeIf { ::umengAnalytics.isInitialized }?.umengAnalytics

    override fun onCreate() {
        super.onCreate()
        // A configuration that fails to load leaves analytics and remote logs off; the launch
        // shows the configuration error screen.
        val appConfig = runCatching { AppConfig.load() }.getOrNull()
        // Logging is configured first, so anything logged while analytics and the Jieli SDK are
        // created reaches the sinks.
        configureLogging(appConfig?.remoteLogConfiguration ?: RemoteLogConfiguration.Disabled)
        umengAnalytics = UmengAnalytics(
            configuration = appConfig?.umengAnalyticsConfiguration ?: UmengAnalyticsConfiguration(),
            client = RuntimeUmengAnalyticsClient(this)
        )
        umengAnalytics.preInitialize()
        jieliSdkManager = JieliSdkManager.create(this)
        jieliAppRuntimeProvider = JieliAppRuntimeProvider(
            sdkManager = jieliSdkManager,
            audioSessionControllerFactory = {
                SystemAppAudioSessionController(
                    AndroidSystemAudioSessionAdapter.fromContext(this)
                )
            },
            mediaVolumeMonitorFactory = {
                AndroidAppMediaVolumeMonitor(this)
            }
        )
    }

    /** Logs go to logcat and files/app.log, and to the OTLP endpoint when remote logs are on. */
    private fun configureLogging(remoteLogConfiguration: RemoteLogConfiguration) {
        AppLogger.shared.configure(
            CompositeAppLogSink(
                listOfNotNull(
                    AndroidAppLogSink(),
                    LocalFileAppLogSink(this),
                    OpenTelemetryAppLogSink.make(remoteLogConfiguration),
                ),
            ),
        )
    }
}
