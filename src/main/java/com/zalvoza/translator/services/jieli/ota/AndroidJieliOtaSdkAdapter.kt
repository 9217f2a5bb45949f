/*
 * Runs a firmware upgrade through the SDK's OTA manager and presents it as a single suspending
 * call. A missing or empty package fails at once; otherwise the start is logged, the file is
 * handed to the manager, and the coroutine suspends until a terminal callback resumes it with
 * Success, Cancelled or Failure. The other callbacks only log and forward phases through onPhase.
 * Cancelling the waiting coroutine asks the manager to cancel the upgrade.
 */
package com.zalvoza.translator.services.jieli.ota

import android.content.Context
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidJieliOtaSdkAdapter(
    context: Context,
    sdkManager: JieliSdkManaging,
) : JieliOtaSdkAdapter {

    /**
     * Built once per adapter from the application context rather than the caller's context; each
     * call sets its own firmware file before starting.
     */
    private val otaManager = AppBluetoothOtaManager(context.applicationContext, sdkManager)

    override suspend fun startUpgrade(
        packageFile: File,
        onPhase: (JieliOtaUpgradePhase) -> Unit,
    ): JieliOtaUpgradeResult {
        // A directory, a missing file or a zero-byte file returns Failure without touching the
        // manager or logging a start.
        if (!packageFile.isFile || packageFile.length() <= 0L) {
            return JieliOtaUpgradeResult.Failure("升级包读取失败")
        }

        AppLogger.shared.log(AppLogEvent(
            AppLogDomain.Ota, AppLogLevel.Info,
            "硬件升级开始", "杰理硬件升级开始",
            listOf(AppLogField.long("升级包字节数", packageFile.length())),
        ))
        // startOTA takes no file argument, so the package is set on the manager first.
        otaManager.setFirmwareFile(packageFile)
        // Stays suspended until onStopOTA, onCancelOTA or a non-ignored onError resumes it; each
        // resume checks isActive, so only the first terminal event counts.
        return suspendCancellableCoroutine { continuation ->
            otaManager.startOTA(object : IUpgradeCallback {
                override fun onStartOTA() {
                    AppLogger.shared.log(AppLogEvent(
                        AppLogDomain.Ota, AppLogLevel.Info,
                        "硬件升级阶段变化", "杰理硬件升级已开始",
                    ))
                    // Reports Preparing at zero before any progress callback arrives.
                    onPhase(JieliOtaUpgradePhase.Preparing(0f))
                }

                override fun onNeedReconnect(address: String, isNewReconnectWay: Boolean) {
                    AppLogger.shared.log(AppLogEvent(
                        AppLogDomain.Ota, AppLogLevel.Info,
                        "硬件升级等待重连", "杰理硬件升级等待设备重连",
                        listOf(
                            AppLogField.deviceAddress(address),
                            AppLogField.bool("新重连方式", isNewReconnectWay),
                        ),
                    ))
                    onPhase(JieliOtaUpgradePhase.WaitingReconnect)
                }

                override fun onProgress(type: Int, progress: Float) {
                    // The normalized fraction is used for both the log entry and the forwarded
                    // phase.
                    val fraction = JieliOtaSdkProgressNormalizer.toFraction(progress)
                    // The throttle key combines the type with the tenth of progress, so type 1 at
                    // fraction 0.37 gives key band 3, and each band per type is throttled with a
                    // 1000 ms window.
                    AppLogger.shared.log(AppLogEvent(
                        AppLogDomain.Ota, AppLogLevel.Debug,
                        "硬件升级进度", "杰理硬件升级进度已更新",
                        listOf(
                            AppLogField.int("进度类型", type),
                            AppLogField.double("进度", fraction.toDouble()),
                        ),
                        AppLogThrottle.PerKey("jieli.ota.progress.$type.${(fraction * 10).toInt()}", 1_000L),
                    ))
                    when (type) {
                        // Type 0 is the preparation stage; anything else is the transfer itself
                        0 -> {
                            onPhase(JieliOtaUpgradePhase.Preparing(fraction))
                        }

                        else -> {
                            onPhase(JieliOtaUpgradePhase.Upgrading(fraction))
                        }
                    }
                }

                override fun onStopOTA() {
                    AppLogger.shared.log(AppLogEvent(
                        AppLogDomain.Ota, AppLogLevel.Info,
                        "硬件升级成功", "杰理硬件升级成功",
                    ))
                    // Success comes only from onStopOTA; the isActive guard avoids resuming twice,
                    // which would throw IllegalStateException.
                    if (continuation.isActive) {
                        continuation.resume(JieliOtaUpgradeResult.Success)
                    }
                }

                override fun onCancelOTA() {
                    AppLogger.shared.log(AppLogEvent(
                        AppLogDomain.Ota, AppLogLevel.Warning,
                        "硬件升级取消", "杰理硬件升级已取消",
                    ))
                    if (continuation.isActive) {
                        continuation.resume(JieliOtaUpgradeResult.Cancelled)
                    }
                }

                override fun onError(error: BaseError?) {
                    AppLogger.shared.log(AppLogEvent(
                        AppLogDomain.Ota, AppLogLevel.Error,
                        "硬件升级失败", "杰理硬件升级失败",
                        listOf(
                            AppLogField.string("错误码", error?.subCode?.toString() ?: "无"),
                            AppLogField.errorDetail(error?.message),
                        ),
                    ))
                    if (error != null && error.subCode == 16392) {
                        // This sub-code is logged and ignored; the upgrade keeps running
                        AppLogger.shared.log(AppLogEvent(
                            AppLogDomain.Ota, AppLogLevel.Warning,
                            "硬件升级内部错误已忽略", "杰理硬件升级内部处理错误已忽略",
                            listOf(AppLogField.string("错误码", error.subCode.toString())),
                        ))
                        return
                    }
                    // A null error, or any sub-code other than the ignored one, ends the call with
                    // Failure, using the error message or a fixed fallback text.
                    if (continuation.isActive) {
                        continuation.resume(
                            JieliOtaUpgradeResult.Failure(
                                message = error?.message ?: "硬件升级失败",
                            ),
                        )
                    }
                }
            })

            // If the caller's coroutine is cancelled, cancelOTA is requested and any exception it
            // throws is swallowed; a later onCancelOTA then finds the continuation inactive and
            // skips its resume.
            continuation.invokeOnCancellation {
                runCatching { otaManager.cancelOTA() }
            }
        }
    }
}
