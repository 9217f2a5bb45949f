/*
 * Wraps an UmengAnalyticsClient so that pre-initialization, consent-gated initialization and event
 * tracking never throw to callers, turning every failure into a throttled warning through
 * AppLogger. A lock and a volatile flag let full initialization succeed at most once. track does
 * not check that flag, so events are handed to the client whatever the initialization state.
 */
package com.zalvoza.translator.shared.observability

import com.zalvoza.translator.app.UmengAnalyticsConfiguration

class UmengAnalytics(
    private val configuration: UmengAnalyticsConfiguration,
    private val client: UmengAnalyticsClient,
) {
    @Volatile
    private var isFullyInitialized = false
    private val initializationLock = Any()

    fun preInitialize() {
        runCatching {
            client.preInitialize(configuration.appKey, configuration.channel)
        }.onFailure { throwable ->
            logFailure("友盟预初始化失败", throwable)
        }
    }

    fun initializeAfterPrivacyConsent() {
        // Concurrent callers wait on the lock, so consent and initialize run on one thread at a
        // time, and a later caller sees the flag set by the first.
        synchronized(initializationLock) {
            if (isFullyInitialized) {
                return
            }
            // If either call throws, the flag stays false and a later call retries both steps,
            // consent first.
            runCatching {
                client.submitPrivacyConsent(true)
                client.initialize(configuration.appKey, configuration.channel)
            }.onSuccess {
                isFullyInitialized = true
                logInitialized()
            }.onFailure { throwable ->
                logFailure("友盟初始化失败", throwable)
            }
        }
    }

    /**
     * Each typed property is unwrapped to its raw value before reaching the client, and a failing
     * client call is logged, not rethrown.
     */
    fun track(eventName: String, properties: Map<String, UmengAnalyticsProperty> = emptyMap()) {
        runCatching {
            client.track(
                eventName = eventName,
                properties = properties.mapValues { it.value.objectValue() },
            )
        }.onFailure { throwable ->
            logFailure("友盟事件上报失败", throwable)
        }
    }

    /**
     * The event name doubles as log name, message and throttle key suffix, so each failure kind
     * gets its own 60,000 ms throttle window.
     */
    private fun logFailure(eventName: String, error: Throwable) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.App,
                level = AppLogLevel.Warning,
                name = eventName,
                message = eventName,
                fields = AppLogField.errorSummary(error),
                throttle = AppLogThrottle.PerKey("umeng.analytics.$eventName", 60_000L),
            ),
        )
    }

    /**
     * Runs only after a successful initialization, unthrottled, and records the configured
     * channel.
     */
    private fun logInitialized() {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.App,
                level = AppLogLevel.Info,
                name = "友盟初始化成功",
                message = "友盟初始化成功",
                fields = listOf(
                    AppLogField.string("channel", configuration.channel),
                ),
                throttle = AppLogThrottle.None,
            ),
        )
    }
}
