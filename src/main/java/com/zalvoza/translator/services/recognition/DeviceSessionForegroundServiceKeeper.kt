/*
 * Keeps a foreground-service lease for a connected device session: the lease is requested when the
 * device becomes ready and released when it stops being ready. Every attempt goes through the
 * holding interface, and outcomes are logged rather than thrown. The last ready state is
 * remembered so that coming back to the foreground re-requests the lease while the device is still
 * connected. This covers the case where an earlier start failed.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

class DeviceSessionForegroundServiceKeeper(
    private val holding: DeviceSessionForegroundServiceLeaseHolding =
        NoopDeviceSessionForegroundServiceLeaseHolding,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log
) {
    /**
     * Last value passed to onDeviceReadyChanged. It starts false, so foreground events before any
     * device report do nothing.
     */
    private var isDeviceReady = false

    /**
     * Logs every report, including repeated identical ones, then acquires or releases accordingly.
     */
    fun onDeviceReadyChanged(isReady: Boolean) {
        isDeviceReady = isReady
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.App,
                level = AppLogLevel.Debug,
                name = "设备会话保活状态同步",
                message = "设备会话保活已收到设备连接状态",
                fields = listOf(
                    AppLogField.bool("is_device_ready", isReady),
                    AppLogField.string("service_type", SERVICE_TYPE)
                )
            )
        )
        if (isReady) {
            acquireLease(trigger = TRIGGER_DEVICE_CONNECTED)
        } else {
            releaseLease(trigger = TRIGGER_DEVICE_DISCONNECTED)
        }
    }

    fun onAppForegrounded() {
        // Without a ready device there is no session to keep alive, so no lease is requested.
        if (!isDeviceReady) {
            return
        }
        acquireLease(trigger = TRIGGER_APP_FOREGROUND)
    }

    /**
     * Exceptions thrown by holding.acquire are caught and only logged. A false result is logged at
     * debug level as a lease already held. A failure leaves no retry scheduled except the next
     * onAppForegrounded call while the device is still ready.
     */
    private fun acquireLease(trigger: String) {
        runCatching {
            holding.acquire()
        }.onSuccess { acquired ->
            if (acquired) {
                log(
                    level = AppLogLevel.Info,
                    event = "设备会话保活已启动",
                    message = "设备会话前台服务已申请",
                    trigger = trigger
                )
            } else {
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.App,
                        level = AppLogLevel.Debug,
                        name = "设备会话保活已持有",
                        message = "设备会话前台服务已持有，跳过重复申请",
                        fields = listOf(
                            AppLogField.string("trigger", trigger),
                            AppLogField.string("service_type", SERVICE_TYPE)
                        )
                    )
                )
            }
        }.onFailure { error ->
            log(
                level = AppLogLevel.Warning,
                event = "设备会话保活启动被拒",
                message = "设备会话前台服务启动失败，将在下次回到前台时重试",
                trigger = trigger,
                error = error
            )
        }
    }

    /**
     * A false result from release is not logged. Only an actual release or a thrown error produces
     * an entry.
     */
    private fun releaseLease(trigger: String) {
        runCatching {
            holding.release()
        }.onSuccess { didRelease ->
            if (didRelease) {
                log(
                    level = AppLogLevel.Info,
                    event = "设备会话保活已释放",
                    message = "设备会话前台服务已释放",
                    trigger = trigger
                )
            }
        }.onFailure { error ->
            log(
                level = AppLogLevel.Warning,
                event = "设备会话保活释放失败",
                message = "设备会话前台服务释放失败",
                trigger = trigger,
                error = error
            )
        }
    }

    private fun log(
        level: AppLogLevel,
        event: String,
        message: String,
        trigger: String,
        error: Throwable? = null
    ) {
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.App,
                level = level,
                name = event,
                message = message,
                fields = buildList {
                    add(AppLogField.string("trigger", trigger))
                    add(AppLogField.string("service_type", SERVICE_TYPE))
                    if (error != null) {
                        // Errors without a message fall back to the exception's simple class name,
                        // so the field is never null.
                        add(AppLogField.string("error", error.message ?: error.javaClass.simpleName))
                    }
                }
            )
        )
    }

    /**
     * Values written into the log fields. SERVICE_TYPE is attached to every event.
     */
    private companion object {
        const val SERVICE_TYPE = "connected_device"
        const val TRIGGER_DEVICE_CONNECTED = "device_connected"
        const val TRIGGER_DEVICE_DISCONNECTED = "device_disconnected"
        const val TRIGGER_APP_FOREGROUND = "app_foreground"
    }
}
