/*
 * Derives an update prompt's dialog text and button labels from its source and mandatory flag;
 * only those two fields are stored.
 */
package com.zalvoza.translator.features.settings.ota

data class JieliOtaPromptState(
    val source: JieliOtaPromptSource,
    val isMandatory: Boolean,
) {
    val title: String
        get() =
                when (source) {
                    JieliOtaPromptSource.Software -> "发现新版本"
                    JieliOtaPromptSource.Hardware -> "OTA版本更新"
                }

    val message: String
        get() =
                when (source) {
                    JieliOtaPromptSource.Software -> "检测到应用有新版本，可前往版本升级页查看"
                    JieliOtaPromptSource.Hardware -> "检测到有新的设备版本，升级过程中请保持设备开机并连接"
                }

    val confirmTitle: String
        get() =
                when (source) {
                    JieliOtaPromptSource.Software -> "去查看"
                    // Only hardware prompts change the confirm label with isMandatory; software
                    // prompts keep one label.
                    JieliOtaPromptSource.Hardware -> if (isMandatory) "去升级" else "确认"
                }

    /**
     * A mandatory prompt of either source returns null here, so it has no cancel option.
     */
    val cancelTitle: String?
        get() = if (isMandatory) null else "取消"

    /**
     * True only for Hardware prompts that are mandatory; a mandatory Software prompt never
     * auto-starts.
     */
    val shouldAutoStartHardwareOta: Boolean
        get() = source == JieliOtaPromptSource.Hardware && isMandatory
}
