package com.zalvoza.translator

import android.app.Application
import com.zalvoza.translator.app.AppConfig
import com.zalvoza.translator.services.audio.system.AndroidAppMediaVolumeMonitor
import com.zalvoza.translator.services.audio.system.AndroidSystemAudioSessionAdapter
import com.zalvoza.translator.services.audio.system.SystemAppAudioSessionController
import com.zalvoza.translator.services.jieli.JieliAppRuntimeProvider
import com.zalvoza.translator.services.jieli.core.JieliSdkManager
import com.zalvoza.translator.shared.observability.RuntimeUmengAnalyticsClient
import com.zalvoza.translator.shared.observability.UmengAnalytics

class TranslatorApplication : Application() {
    /**
     * These are assigned only in onCreate, and private set keeps them read-only to other classes.
     */
    lateinit var jieliSdkManager: JieliSdkManager
        private set
    lateinit var jieliAppRuntimeProvider: JieliAppRuntimeProvider
        private set
    lateinit var umengAnalytics: UmengAnalytics
        private set

    /**
     * Returns null until onCreate has assigned umengAnalytics, instead of throwing on an
     * uninitialized lateinit.
     */
    internal fun umengAnalyticsOrNull(): UmengAnalytics? = takeIf { ::umengAnalytics.isInitialized }?.umengAnalytics

    override fun onCreate() {
        super.onCreate()
        umengAnalytics = UmengAnalytics(
            configuration = AppConfig.load().umengAnalyticsConfiguration,
            client = RuntimeUmengAnalyticsClient(this)
        )
        // preInitialize runs before the Jieli SDK manager is created.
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
}
