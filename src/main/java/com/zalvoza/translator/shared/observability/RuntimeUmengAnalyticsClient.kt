/*
 * Forwards each UmengAnalyticsClient call straight to the Umeng SDK, passing the stored Android
 * context every time.
 */
package com.zalvoza.translator.shared.observability

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class RuntimeUmengAnalyticsClient(
    private val context: Context,
) : UmengAnalyticsClient {
    override fun preInitialize(appKey: String, channel: String) {
        UMConfigure.preInit(context, appKey, channel)
    }

    override fun submitPrivacyConsent(granted: Boolean) {
        UMConfigure.submitPolicyGrantResult(context, granted)
    }

    override fun initialize(appKey: String, channel: String) {
        // Registers as a phone-type device, and the last SDK argument is left null.
        UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    override fun track(eventName: String, properties: Map<String, Any>) {
        // toMutableMap builds a new map, so the SDK gets its own mutable copy rather than the
        // caller's map.
        MobclickAgent.onEventObject(context, eventName, properties.toMutableMap())
    }
}
