/*
 * Models the requests and status reports a Jieli device sends as one closed set of event types,
 * and gives each a log text through a single exhaustive when. The start and switch variants can
 * carry an optional recognition response, while the stop and scenario-practice variants are
 * singletons with no data.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseSending

/**
 * Events reported by a Jieli device, each with a short description for logging.
 */
sealed class JieliDeviceEvent {

    /**
     * The response defaults to null, so this event can be built without one.
     */
    data class DeviceRequestedRealtimeTranslationStart(val response: AppRecognitionDeviceResponseSending? = null) : JieliDeviceEvent()

    data object DeviceRequestedRealtimeTranslationStop : JieliDeviceEvent()

    data class DeviceRequestedGrammarCorrectionStart(val response: AppRecognitionDeviceResponseSending? = null) : JieliDeviceEvent()

    data object DeviceRequestedGrammarCorrectionStop : JieliDeviceEvent()

    data class DeviceRequestedSwitchToRealtimeTranslation(val response: AppRecognitionDeviceResponseSending? = null) : JieliDeviceEvent()

    data class DeviceRequestedSwitchToGrammarCorrection(val response: AppRecognitionDeviceResponseSending? = null) : JieliDeviceEvent()

    data object DeviceRequestedScenarioPracticeStart : JieliDeviceEvent()

    data object DeviceRequestedScenarioPracticeStop : JieliDeviceEvent()

    /**
     * percent is not range-checked here and appears verbatim in the log text.
     */
    data class DeviceBatteryStateChanged(
        val percent: Int,
        val isCharging: Boolean,
    ) : JieliDeviceEvent()

    data class DeviceSerialNumberReceived(
        val serialNumber: String,
    ) : JieliDeviceEvent()

    /**
     * The log description for this event leaves out the key value itself.
     */
    data class DeviceSecretKeyReceived(
        val base64Key: String,
    ) : JieliDeviceEvent()

    /**
     * The when has no else branch, so a new subclass will not compile until it gets a description
     * here; data objects match by equality, data classes by is.
     */
    val logDescription: String
        get() = when (this) {
            is DeviceRequestedRealtimeTranslationStart -> "开始翻译模式"
            DeviceRequestedRealtimeTranslationStop -> "关闭翻译模式"
            is DeviceRequestedGrammarCorrectionStart -> "开始纠错模式"
            DeviceRequestedGrammarCorrectionStop -> "关闭纠错模式"
            is DeviceRequestedSwitchToRealtimeTranslation -> "纠错模式切换到翻译模式"
            is DeviceRequestedSwitchToGrammarCorrection -> "翻译模式切换到纠错模式"
            DeviceRequestedScenarioPracticeStart -> "开始情景练习模式"
            DeviceRequestedScenarioPracticeStop -> "关闭情景练习模式"
            is DeviceBatteryStateChanged -> if (isCharging) "设备充电中 $percent%" else "设备电量 $percent%"
            is DeviceSecretKeyReceived -> "收到设备密钥"
            is DeviceSerialNumberReceived -> "收到设备SN"
        }
}
