/*
 * Chooses a local throttle rule for a log event, or null when the event should not be throttled.
 * It first flattens the event's field parts into one key-to-value map. It then tries, in order:
 * coordinator streaming events, non-final websocket streaming previews, and finally a fixed set of
 * event names. The rule key decides which events share one counting window. Putting a field such
 * as event_type or turn_id into the key keeps each value of that field counted separately.
 */
package com.zalvoza.translator.shared.observability

import java.util.Locale

object DefaultLocalLogThrottlePolicy : LocalLogThrottlePolicy {
    override fun ruleFor(event: AppLogEvent): LocalLogThrottleRule? {
        // If two parts share a key, associate keeps the value of the later one.
        val fields = event.fields
            .flatMap { field -> field.parts }
            .associate { part -> part.key to part.value }
        if (
            event.name in coordinatorEventNames &&
            fields["event_type"] in coordinatorStreamingEventTypes
        ) {
            return LocalLogThrottleRule(
                key = "qiduoduo.turn.${event.name}.${fields["event_type"]}",
                windowMillis = 1_000L,
            )
        }
        // A missing final field becomes an empty string, which is not in finalValues, so such an
        // event is throttled as a preview. A value of "TRUE" is lowercased to "true" and is
        // treated as final, so it is not throttled.
        if (
            event.name == "qiduoduo_ws_event_received" &&
            fields["event_type"] in streamingEventTypes &&
            fields["final"]
                ?.lowercase(Locale.US)
                .orEmpty() !in finalValues
        ) {
            return LocalLogThrottleRule(
                key = "qiduoduo.ws.${fields["event_type"]}.preview",
                windowMillis = 1_000L,
            )
        }
        when (event.name) {
            "跟读预览更新" -> {
                return LocalLogThrottleRule(
                    key = "scenario.follow.preview",
                    windowMillis = 1_000L,
                )
            }
            "扫描跳过" -> {
                // Events without a reason_code are grouped together under "unknown".
                return LocalLogThrottleRule(
                    key = "jieli.scan.skipped.${fields["reason_code"] ?: "unknown"}",
                    windowMillis = 1_000L,
                )
            }
            "qiduoduo_ws_audio_sent" -> {
                return LocalLogThrottleRule(
                    key = "qiduoduo.audio.${event.name}",
                    windowMillis = 5_000L,
                )
            }
            "qiduoduo_ws_audio_received" -> {
                // When turn_id is missing, the key ends in a dot, and all such events share one
                // window.
                return LocalLogThrottleRule(
                    key = "qiduoduo.audio.${event.name}.${fields["turn_id"].orEmpty()}",
                    windowMillis = 5_000L,
                )
            }
            "qiduoduo_ws_audio_before_started",
            "qiduoduo_ws_audio_frame_rejected",
            "qiduoduo_ws_audio_sequence_gap",
            -> {
                return LocalLogThrottleRule(
                    key = "qiduoduo.audio.${event.name}",
                    windowMillis = 5_000L,
                )
            }
            "录音Opus数据" -> {
                return LocalLogThrottleRule(
                    key = "jieli.audio.opus_packets",
                    windowMillis = 5_000L,
                )
            }
        }
        // Any event not matched above is passed through unthrottled.
        return null
    }

    private val streamingEventTypes = setOf("user-transcription", "translation-target-delta")
    private val coordinatorEventNames = setOf(
        "qiduoduo_turn_event_received",
        "qiduoduo_turn_event_handled",
    )
    private val coordinatorStreamingEventTypes = setOf(
        "Transcription",
        "TargetDelta",
        "user-transcription",
        "target-delta",
    )
    /**
     * These are compared with the final field after it is lowercased using Locale.US.
     */
    private val finalValues = setOf("true", "是", "1")
}
