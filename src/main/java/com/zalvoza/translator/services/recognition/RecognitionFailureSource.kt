/*
 * Names the stage where a recognition failure arose: audio, ASR or service.
 */
package com.zalvoza.translator.services.recognition

enum class RecognitionFailureSource {
    /**
     * 音频采集失败。
     */
    Audio,

    /**
     * 识别会话失败。
     */
    Asr,

    /**
     * 前台服务启动失败。
     */
    ForegroundService,
}
