/*
 * Turns app-level product events into named Umeng events, building each property map with
 * snake_case keys and sending it through UmengAnalytics.track. Only connection success adds phone
 * brand, model, market name and OS from the phone info provider. Optional inputs are added only
 * when present. The two scenario events share one helper and differ only in event name.
 */
package com.zalvoza.translator.shared.observability

import kotlin.ranges.coerceIn

class UmengAppProductAnalyticsTracker(
    private val analytics: UmengAnalytics,
    private val phoneInfoProvider: AppAnalyticsPhoneInfoProvider = AndroidAppAnalyticsPhoneInfoProvider(),
) : AppProductAnalyticsTracking {
    override fun trackDeviceConnectionSucceeded(
        deviceSerialNumber: String,
        scene: AppAnalyticsConnectionScene,
    ) {
        // The provider is queried on every successful connection, so each event carries whatever
        // it returns at that moment.
        val phoneInfo = phoneInfoProvider.current()
        analytics.track(
            eventName = "device_connection_succeeded",
            properties = mapOf(
                "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
                "scene" to UmengAnalyticsProperty.StringValue(scene.rawValue),
                "phone_brand" to UmengAnalyticsProperty.StringValue(phoneInfo.brand),
                "phone_model" to UmengAnalyticsProperty.StringValue(phoneInfo.model),
                "phone_market_name" to UmengAnalyticsProperty.StringValue(phoneInfo.marketName),
                "phone_os" to UmengAnalyticsProperty.StringValue(phoneInfo.operatingSystem),
            ),
        )
    }

    override fun trackDeviceConnectionFailed(
        deviceSerialNumber: String?,
        scene: AppAnalyticsConnectionScene,
        failureStage: String,
    ) {
        // The map is mutable so that sn can be added later, while scene and failure_stage are
        // always present.
        val properties = mutableMapOf<String, UmengAnalyticsProperty>(
            "scene" to UmengAnalyticsProperty.StringValue(scene.rawValue),
            "failure_stage" to UmengAnalyticsProperty.StringValue(failureStage),
        )
        // A null or empty serial number leaves out the sn key entirely, so the event carries only
        // scene and failure_stage.
        deviceSerialNumber?.takeIf { it.isNotEmpty() }?.let {
            properties["sn"] = UmengAnalyticsProperty.StringValue(it)
        }
        analytics.track(
            eventName = "device_connection_failed",
            properties = properties,
        )
    }

    override fun trackDeviceDisconnected(
        deviceSerialNumber: String,
        mediaVolumePercent: Int?,
    ) {
        val properties = mutableMapOf<String, UmengAnalyticsProperty>(
            "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
        )
        // Volume is clamped into 0..100, so 130 is sent as 100 and -5 as 0, and a null value omits
        // the key.
        mediaVolumePercent?.let {
            properties["media_volume_percent"] = UmengAnalyticsProperty.IntValue(it.coerceIn(0, 100))
        }
        analytics.track(
            eventName = "device_disconnected",
            properties = properties,
        )
    }

    override fun trackHistoryAudioPlayClicked(
        deviceSerialNumber: String,
        modeID: String,
    ) {
        analytics.track(
            eventName = "history_audio_play_clicked",
            properties = mapOf(
                "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
                "mode_id" to UmengAnalyticsProperty.StringValue(modeID),
            ),
        )
    }

    override fun trackScenarioGenerationRequested(
        deviceSerialNumber: String,
        sourceMode: String,
    ) {
        // Requested and failed send the same sn and source_mode properties under different event
        // names.
        trackScenarioGeneration("scenario_generation_requested", deviceSerialNumber, sourceMode)
    }

    override fun trackScenarioGenerationFailed(
        deviceSerialNumber: String,
        sourceMode: String,
    ) {
        trackScenarioGeneration("scenario_generation_failed", deviceSerialNumber, sourceMode)
    }

    private fun trackScenarioGeneration(
        eventName: String,
        deviceSerialNumber: String,
        sourceMode: String,
    ) {
        analytics.track(
            eventName = eventName,
            properties = mapOf(
                "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
                "source_mode" to UmengAnalyticsProperty.StringValue(sourceMode),
            ),
        )
    }
}
