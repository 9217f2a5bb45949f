/*
 * A two-state gate that sends the recognition device one playback-started command when it closes
 * and one playback-stopped command when it reopens, logging each transition. beginPlayback always
 * records the newest ID but sends a command only on the closing transition, so overlapping
 * playbacks share one window. finishPlayback reopens only for the most recent ID, while
 * forceRestore reopens regardless of ID. For example, begin(A), begin(B), finish(A) logs A as
 * stale, and a following finish(B) sends stopped.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommand
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommandSending
import com.zalvoza.translator.services.recognition.ScenarioPracticePlaybackStarted
import com.zalvoza.translator.services.recognition.ScenarioPracticePlaybackStopped
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

internal class ScenarioPracticePlaybackOpusGate(
    private val commandSender: AppRecognitionDeviceCommandSending,
    private val logger: ScenarioPracticePlaybackGateLogging =
        AndroidScenarioPracticePlaybackGateLogger
) : ScenarioPracticePlaybackOpusGating {
    /**
     * Most recent ID passed to beginPlayback; only a finish with this ID may reopen the gate.
     */
    private var activePlaybackID: String? = null
    private var isGateClosed: Boolean = false

    override fun beginPlayback(id: String) {
        activePlaybackID = id
        if (isGateClosed) {
            logger.info(
                "播报门控复用",
                "情景练习播报门控已关闭，复用当前窗口",
                id
            )
            return
        }
        isGateClosed = true
        logger.info("播报门控关闭", "情景练习播报门控已关闭", id)
        commandSender.sendRecognitionDeviceCommand(
            AppRecognitionDeviceCommand.ScenarioPracticePlaybackStarted
        )
    }

    override fun finishPlayback(id: String) {
        if (activePlaybackID != id) {
            logger.info(
                "播报门控忽略过期完成",
                "情景练习播报门控忽略过期完成",
                id
            )
            return
        }
        // Gate already open: forget the ID and send nothing, so no second stopped command goes
        // out.
        if (!isGateClosed) {
            activePlaybackID = null
            return
        }
        activePlaybackID = null
        isGateClosed = false
        logger.info("播报门控恢复", "情景练习播报门控已恢复", id)
        commandSender.sendRecognitionDeviceCommand(
            AppRecognitionDeviceCommand.ScenarioPracticePlaybackStopped
        )
    }

    override fun forceRestore() {
        if (!isGateClosed) {
            activePlaybackID = null
            return
        }
        activePlaybackID = null
        isGateClosed = false
        logger.info("播报门控强制恢复", "情景练习播报门控已强制恢复", null)
        commandSender.sendRecognitionDeviceCommand(
            AppRecognitionDeviceCommand.ScenarioPracticePlaybackStopped
        )
    }

    /**
     * Default logger: writes an Info event in the ScenarioPractice domain to AppLogger.shared,
     * with the playback ID (possibly null) as its only field.
     */
    private object AndroidScenarioPracticePlaybackGateLogger :
        ScenarioPracticePlaybackGateLogging {
        override fun info(eventName: String, message: String, playbackID: String?) {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.ScenarioPractice,
                    level = AppLogLevel.Info,
                    name = eventName,
                    message = message,
                    fields = listOf(
                        AppLogField.playbackID(playbackID)
                    )
                )
            )
        }
    }
}
