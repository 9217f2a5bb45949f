package com.zalvoza.translator.services.asr

import com.zalvoza.translator.shared.observability.AppLogField

/**
 * Maps a session state to log fields. Running adds its session ID and Failed adds its message.
 * There is no else branch, so a new state needs its own case.
 */
private fun ASRSessionState.logFields(): List<AppLogField> {
    return when (this) {
        ASRSessionState.Idle -> listOf(
            AppLogField.string("会话状态", "空闲")
        )

        ASRSessionState.Starting -> listOf(
            AppLogField.string("会话状态", "启动中")
        )

        is ASRSessionState.Running -> listOf(
            AppLogField.string("会话状态", "运行中"),
            AppLogField.asrSessionID(sessionID)
        )

        ASRSessionState.Cleaning -> listOf(
            AppLogField.string("会话状态", "清理中")
        )

        is ASRSessionState.Failed -> listOf(
            AppLogField.string("会话状态", "失败"),
            AppLogField.errorDetail(message)
        )
    }
}
