/*
 * Turns recognition-mode lifecycle events into named analytics events sent through UmengAnalytics.
 * Each method builds its own property map, always carrying the device serial as "sn" and the mode
 * as "mode_id", and sends it in one track call. Start events add language properties, stop events
 * add a duration, and no state is shared between calls.
 */
package com.zalvoza.translator.shared.observability

public class UmengAppRecognitionAnalyticsTracker(
  private val analytics: UmengAnalytics,
) : AppRecognitionAnalyticsTracking {
  override fun trackModeStarted(
    modeID: String,
    deviceSerialNumber: String,
    sourceLanguage: String?,
    targetLanguage: String?,
  ) {
    // Mutable so the optional language keys below can be added after construction.
    val properties = mutableMapOf<String, UmengAnalyticsProperty>(
      "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
      "mode_id" to UmengAnalyticsProperty.StringValue(modeID),
    )
    // Null or empty languages are omitted rather than sent, so sourceLanguage "" with
    // targetLanguage "en" yields only sn, mode_id and target_language.
    sourceLanguage?.takeIf(String::isNotEmpty)?.let { language ->
      properties["source_language"] = UmengAnalyticsProperty.StringValue(language)
    }
    targetLanguage?.takeIf(String::isNotEmpty)?.let { language ->
      properties["target_language"] = UmengAnalyticsProperty.StringValue(language)
    }
    analytics.track("mode_started", properties)
  }

  override fun trackModeStopped(
    modeID: String,
    deviceSerialNumber: String,
    durationMilliseconds: Long,
  ) {
    analytics.track(
      "mode_stopped",
      mapOf(
        "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
        "mode_id" to UmengAnalyticsProperty.StringValue(modeID),
        "duration_ms" to UmengAnalyticsProperty.LongValue(durationMilliseconds),
      ),
    )
  }

  override fun trackModeStartFailed(
    modeID: String,
    deviceSerialNumber: String,
  ) {
    analytics.track(
      "mode_start_failed",
      mapOf(
        "sn" to UmengAnalyticsProperty.StringValue(deviceSerialNumber),
        "mode_id" to UmengAnalyticsProperty.StringValue(modeID),
      ),
    )
  }
}
