/*
 * Holds fixed dialogs for the OTA flow, each with its own Chinese title and message.
 */
package com.zalvoza.translator.features.settings.ota

enum class JieliOtaDialogState(
    val title: String,
    val message: String,
) {
    LowBattery(
        title = "电量低无法升级",
        message = "请确保设备电量高于10%再进行设备升级",
    ),
}
